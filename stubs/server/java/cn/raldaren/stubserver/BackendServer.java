/*
 * BackendServer: a stand-in for the app's backend, which cannot be had. It serves every path
 * cn.raldaren.http.IHealthClient requests (mobile API under /ihealth/mobileapi/, files under
 * /ihealth/upload/, the personal server under /personal/, the doctor server under /doctor/) on
 * the JDK's com.sun.net.httpserver. Every answer is computed from the request and from state
 * kept in memory, seeded from backend-seed.json (class path, else stubs/server/resources/).
 * JSON replies are {"statusCode":1,"message":..,"data":..}; a refusal has statusCode 0 and says
 * why in message. The user is the one whose token the request carries ("token" parameter or
 * header). Text messages (auth codes, new passwords) are printed to stdout, as an SMS would
 * carry them. Run alone: java ... cn.raldaren.stubserver.BackendServer [port], default 18080.
 */
package cn.raldaren.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final String M = "/ihealth/mobileapi/", P = "/personal/", D = "/doctor/", OK = "获取成功", MEMBERS = "members";
    private static final List<String> DEVICES = Arrays.asList("wristbandId", "weighingScaleId", "bloodPressureMonitorId");
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList("password", "token", "weights", "messages"));
    private static final Set<String> EDITABLE = new HashSet<>(Arrays.asList("realName", "sex", "wristBandVersion", "birthday", "height", "address"));

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> pages = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), sms = new HashMap<>();
    private final Random random = new Random();
    private final JSONObject seed;
    private final JSONArray users, circles, families, records, checkUps, evaluations, signRecords, packs;
    private long nextId = 1000;

    interface Route { Reply handle(Req q) throws Exception; }

    static final class Refusal extends RuntimeException {
        Refusal(String message) { super(message); }
    }

    static final class Reply {
        final int status; final String type; final byte[] body; String location;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    final class Req {
        String path, base;
        Headers headers;
        final Map<String, String> params = new HashMap<>(); // a file part's parameter is its file name
        final Map<String, byte[]> uploads = new LinkedHashMap<>();

        String opt(String key) {
            String v = params.get(key);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }
        String opt(String key, String def) { return opt(key) == null ? def : opt(key); }
        String need(String key) { return must(opt(key), "缺少参数" + key); }
        long num(String key) {
            try { return Long.parseLong(need(key)); } catch (NumberFormatException e) { throw new Refusal("参数" + key + "不是整数"); }
        }
        int num(String key, int def) { return opt(key) == null ? def : (int) num(key); }
        JSONObject userOrNull() {
            String token = opt("token", headers.getFirst("token"));
            return token == null ? null : find(users, "token", token);
        }
        JSONObject user() { return must(userOrNull(), "登录已失效，请重新登录"); }
        Req authed() { user(); return this; }
    }

    /********************************** life cycle ********************************/
    private BackendServer(int port) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json");
        try (InputStream seedIn = in != null ? in : new FileInputStream("stubs/server/resources/backend-seed.json")) {
            seed = JSON.parseObject(new String(readAll(seedIn), UTF8), Feature.OrderedField);
        }
        users = seed.getJSONArray("users");
        circles = seed.getJSONArray("circles");
        families = seed.getJSONArray("families");
        records = seed.getJSONArray("records");
        checkUps = seed.getJSONArray("checkUps");
        evaluations = seed.getJSONArray("evaluations");
        signRecords = seed.getJSONArray("signRecords");
        packs = seed.getJSONArray("servicePacks");
        byte[] png = Base64.getDecoder().decode(seed.getString("png"));
        for (Object path : seed.getJSONArray("images")) files.put((String) path, png);
        routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in on port " + port, e);
        }
    }

    public void stop() { server.stop(0); }

    /** The port listened on (useful after start(0)). */
    public int getPort() { return server.getAddress().getPort(); }

    /** The last text message "sent" to a phone number (an auth code or a new password), or null. */
    public synchronized String lastSms(String phone) { return sms.get(phone); }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("backend stand-in on http://localhost:" + s.getPort() + "/ (ctrl-c ends it)");
        Thread.currentThread().join();
    }

    /********************************** routes ********************************/
    private void on(String path, Route route) { routes.put(path, route); }

    private void onPage(String path, Route route) { pages.add(path); routes.put(path, route); }

    private void routes() {
        // ---- 健康圈: mine first, then the recommended ones
        on(M + "group/list.do", q -> {
            JSONObject u = q.user();
            JSONArray list = new JSONArray();
            for (JSONObject c : all(circles, c -> member(c, u))) list.add(group(c, u));
            for (JSONObject c : all(circles, c -> !member(c, u))) list.add(group(c, u));
            return ok(OK, list);
        });
        on(M + "group/search.do", q -> {
            String key = q.need("searchKey").toLowerCase();
            JSONArray found = new JSONArray();
            for (JSONObject c : all(circles, c -> c.getString("name").toLowerCase().contains(key))) found.add(group(c, q.userOrNull()));
            return ok(found.isEmpty() ? "没有找到相关的健康圈" : "搜索成功", found);
        });
        on(M + "group/create.do", q -> {
            JSONObject u = q.user(), c = obj("id", newId(), "name", q.need("name"), "description", q.need("description"),
                    "notice", q.opt("notice", ""), "photoPath", "", "ownerId", id(u), "members", new JSONArray());
            c.getJSONArray(MEMBERS).add(id(u));
            circleAvatar(q, c);
            circles.add(c);
            return ok("创建成功", group(c, u));
        });
        on(M + "group/update.do", q -> {
            JSONObject u = q.user(), c = must(find(circles, "id", q.need("id")), "健康圈不存在");
            check(c.getLongValue("ownerId") == id(u), "只有圈主可以修改健康圈");
            for (String k : Arrays.asList("name", "description", "notice")) if (q.params.containsKey(k)) c.put(k, q.params.get(k).trim());
            circleAvatar(q, c);
            return ok("修改成功", group(c, u));
        });
        on(M + "group/join.do", q -> {
            JSONObject u = q.user(), c = circle(q);
            check(!member(c, u), "已经加入该健康圈");
            c.getJSONArray(MEMBERS).add(id(u));
            return ok("加入成功", group(c, u));
        });
        on(M + "group/quit.do", q -> {
            JSONObject u = q.user(), c = circle(q);
            check(member(c, u), "您不在该健康圈中");
            c.getJSONArray(MEMBERS).removeIf(x -> ((Number) x).longValue() == id(u));
            return ok("已退出健康圈", group(c, u));
        });
        on(M + "group/info.do", q -> ok(OK, obj("group", group(circle(q), q.userOrNull()), "memberCount", circle(q).getJSONArray(MEMBERS).size())));
        on(M + "group/groupInfo.do", q -> ok(OK, pick(circle(q), "id", "name", "photoPath")));
        on(M + "user/info.do", q -> {
            JSONObject t = userById(q.num("userId"));
            return ok(OK, obj("userId", t.get("id"), "userName", name(t), "avatar", avatarUrl(q, t)));
        });

        // ---- 账号: codes are "texted" to a phone and used up by register / reset
        on(M + "user/sendAuthCode.do", q -> {
            String username = q.need("username");
            JSONObject u = find(users, "username", username);
            check(u != null || username.matches("1\\d{10}"), "用户不存在");
            return ok("验证码已发送", sendCode(u == null ? username : u.getString("phone")));
        });
        on(M + "user/register.do", q -> {
            String username = q.need("username"), password = q.need("password"), phone = q.need("phone"), cardNum = q.need("cardNum");
            check(find(users, "username", username) == null, "用户名已存在");
            check(find(users, "idNo", cardNum) == null, "该身份证号已注册");
            useCode(phone, q.need("authCode"));
            JSONObject u = JSON.parseObject(seed.getString("newUser"), Feature.OrderedField);
            u.putAll(obj("id", newId(), "username", username, "password", password, "phone", phone, "token", "token-" + UUID.randomUUID(), "idNo", cardNum));
            users.add(u);
            return ok("注册成功", pick(u, "id", "username", "token"));
        });
        on(M + "user/resetPassword.do", q -> {
            JSONObject u = must(find(users, "username", q.need("username")), "用户不存在");
            useCode(u.getString("phone"), q.need("authCode"));
            u.put("password", String.format("%06d", random.nextInt(1000000)));
            text(u.getString("phone"), "您的新密码是" + u.getString("password"));
            return ok("密码已重置，新密码已通过短信发送", "");
        });
        on(M + "user/checkCode.do", q -> ok("验证码已发送", sendCode(must(find(users, "idNo", q.need("cardNum")), "该身份证号未注册").getString("phone"))));
        on(M + "user/changeMobile.do", q -> {
            JSONObject u = q.user();
            check(q.need("idNo").equals(u.getString("idNo")), "身份证号与账号不符");
            String masked = sendCode(u.getString("phone"));
            return ok("验证码已发送至" + masked, masked);
        });

        // ---- 个人资料与设备
        on(M + "person/save.do", q -> {
            JSONObject u = q.user(), info = null;
            try { info = JSON.parseObject(q.need("personInfo")); } catch (com.alibaba.fastjson.JSONException ignored) { }
            for (String k : must(info, "资料格式不正确").keySet()) if (EDITABLE.contains(k) && info.get(k) != null) u.put(k, info.getString(k));
            return ok("保存成功", person(u));
        });
        on(M + "person/info.do", q -> ok(OK, person(q.user())));
        on(M + "person/avatar.do", q -> {
            JSONObject u = q.user();
            check(!q.uploads.isEmpty(), "请选择头像");
            u.put("photoPath", store("avatar", "u" + id(u), q, q.uploads.keySet().iterator().next()));
            return ok("上传成功", u.getString("photoPath"));
        });
        on(M + "person/bindCompany.do", q -> {
            JSONObject u = q.user(), company = must(find(seed.getJSONArray("companies"), "companyNum", q.need("companyNum")), "企业编号不存在");
            check(company.getJSONArray("customers").contains(q.need("customerNum")), "客户编号不属于该企业");
            u.put("enterpriseName", company.getString("name"));
            u.put("customerNum", q.need("customerNum"));
            return ok("绑定成功", pick(u, "enterpriseName"));
        });
        on(M + "person/bindIdNo.do", q -> {
            JSONObject u = q.user(), other = find(users, "idNo", q.need("idNo"));
            check(q.need("idNo").matches("\\d{15}|\\d{17}[\\dXx]"), "身份证号格式不正确");
            check(other == null || other == u, "该身份证号已被绑定");
            u.put("idNo", q.need("idNo"));
            return ok("绑定成功", "");
        });
        on(M + "person/bindDevice.do", q -> {
            JSONObject u = q.user();
            for (String k : DEVICES) if (q.opt(k) != null) { u.put(k, q.opt(k)); return ok("绑定成功", pick(u, k)); }
            throw new Refusal("缺少设备编号");
        });
        on(M + "person/weight.do", q -> {
            double w = -1;
            try { w = Double.parseDouble(q.need("weight")); } catch (NumberFormatException ignored) { }
            check(w > 0 && w < 500, "体重数据不正确");
            q.user().getJSONArray("weights").add(obj("weight", w, "time", now("yyyy-MM-dd HH:mm")));
            return ok("上传成功", "");
        });
        on(M + "person/healthyManage.do", q -> {
            JSONObject t = visible(q.user(), q.num("userId"));
            JSONObject o = obj("userId", t.get("id"), "realName", name(t), "latestWeight", latestWeight(t), "weights", t.get("weights"));
            for (String k : DEVICES) o.put(k, t.get(k));
            return ok(OK, o);
        });
        on(M + "person/healthyReport.do", q -> {
            JSONObject t = visible(q.user(), q.num("userId"));
            List<JSONObject> ups = sorted(checkUps, mine(t), "date");
            return ok(OK, obj("userId", t.get("id"), "realName", name(t), "hospitalRecordCount", all(records, mine(t)).size(),
                    "weightCount", t.getJSONArray("weights").size(), "latestWeight", latestWeight(t), "checkUpCount", ups.size(),
                    "latestCheckUp", ups.isEmpty() ? "" : ups.get(0)));
        });

        // ---- 家庭
        on(M + "family/groups.do", q -> {
            JSONObject u = q.user();
            JSONArray out = new JSONArray();
            for (JSONObject f : myFamilies(u)) out.add(obj("id", f.get("id"), "name", f.get("name"),
                    "memberCount", f.getJSONArray(MEMBERS).size(), "isCreator", f.getLongValue("creatorId") == id(u)));
            return ok(OK, out);
        });
        on(M + "family/create.do", q -> {
            JSONObject u = q.user(), f = obj("id", newId(), "name", q.need("familyName"), "creatorId", id(u), "members", new JSONArray());
            f.getJSONArray(MEMBERS).add(id(u));
            families.add(f);
            return ok("创建成功", pick(f, "id", "name"));
        });
        on(M + "family/update.do", q -> {
            family(q).put("name", q.need("familyName"));
            return ok("修改成功", "");
        });
        on(M + "family/members.do", q -> ok(OK, members(family(q), null)));
        on(M + "family/allMembers.do", q -> {
            JSONObject u = q.user();
            JSONArray out = new JSONArray();
            for (JSONObject f : myFamilies(u)) out.add(obj("id", f.get("id"), "name", f.get("name"), "members", members(f, null)));
            return ok(OK, out);
        });
        on(M + "family/persons.do", q -> {
            JSONObject u = q.user();
            JSONArray out = new JSONArray();
            for (JSONObject f : myFamilies(u)) for (Object p : members(f, u)) if (!out.contains(p)) out.add(p);
            return ok(OK, out);
        });
        on(M + "family/invite.do", q -> {
            JSONObject f = family(q), t = must(find(users, "idNo", q.need("cardNum")), "该身份证号未注册");
            check(!member(f, t), "对方已是家庭成员");
            f.getJSONArray(MEMBERS).add(id(t));
            return ok("邀请成功", brief(t));
        });
        on(M + "family/quit.do", q -> {
            JSONObject u = q.user(), f = family(q);
            f.getJSONArray(MEMBERS).removeIf(x -> ((Number) x).longValue() == id(u));
            if (f.getJSONArray(MEMBERS).isEmpty()) families.remove(f);
            return ok("已退出家庭", "");
        });
        on(M + "family/remind.do", q -> {
            JSONObject u = q.user(), t = userById(q.num("userId"));
            String message = q.need("message");
            check(t != u && shareFamily(u, t), "只能提醒家人");
            t.getJSONArray("messages").add(obj("fromId", id(u), "fromName", name(u), "message", message,
                    "msgType", q.opt("msgType", "0"), "time", now("yyyy-MM-dd HH:mm")));
            return ok("提醒已发送", "");
        });

        // ---- 病情记录、体检
        on(M + "record/list.do", q -> {
            JSONArray out = new JSONArray();
            for (JSONObject r : sorted(records, mine(q.user()), "visitDate")) out.add(record(q, r));
            return ok(OK, page(q, out));
        });
        on(M + "record/add.do", q -> {
            JSONObject r = obj("id", newId(), "userId", id(q.user()), "hospitalName", q.need("hospitalName"),
                    "department", q.opt("department", ""), "diagnosis", q.opt("diagnosis", ""),
                    "visitDate", q.opt("visitDate", now("yyyy-MM-dd")), "images", new JSONArray());
            records.add(r);
            return ok("添加成功", pick(r, "id"));
        });
        on(M + "record/update.do", q -> {
            JSONObject r = myRecord(q, "id");
            for (String k : Arrays.asList("hospitalName", "department", "diagnosis", "visitDate")) if (q.opt(k) != null) r.put(k, q.opt(k));
            return ok("修改成功", record(q, r));
        });
        on(M + "record/uploadImage.do", q -> {
            JSONObject r = myRecord(q, "recordId");
            check(!q.uploads.isEmpty(), "请选择图片");
            for (String field : q.uploads.keySet()) r.getJSONArray("images").add(store("record", "r" + r.get("id"), q, field));
            return ok("上传成功", record(q, r).get("images"));
        });
        on(M + "record/delete.do", q -> {
            records.remove(myRecord(q, "recordId"));
            return ok("删除成功", "");
        });
        on(M + "record/checkups.do", q -> ok(OK, page(q, sorted(checkUps, mine(q.user()), "date"))));
        on(P + "personArchives/hospitalRecordDetail.do", q -> ok(OK, record(q, myRecord(q, "recordId"))));

        // ---- 资讯
        on(M + "news/list.do", q -> {
            long item = q.num("itemId");
            return ok(OK, page(q, news("news", n -> item == 0 || n.getLongValue("itemId") == item)));
        });
        on(M + "news/healthyData.do", q -> {
            String idNum = q.need("idNum");
            return ok(OK, page(q, news("healthyNews", n -> n.getString("idNum").isEmpty() || n.getString("idNum").equals(idNum))));
        });

        // ---- 个人服务器
        on(P + "index/main.do", q -> {
            JSONObject u = q.user();
            return ok(OK, obj("userId", u.get("id"), "realName", name(u), "idNo", u.get("idNo"), "photoPath", u.get("photoPath"),
                    "latestWeight", latestWeight(u), "weightCount", u.getJSONArray("weights").size(),
                    "hospitalRecordCount", all(records, mine(u)).size(), "checkUpCount", all(checkUps, mine(u)).size(),
                    "familyCount", myFamilies(u).size(), "circleCount", all(circles, c -> member(c, u)).size(),
                    "messages", u.get("messages")));
        });
        on(P + "version/latest.do", q -> ok(OK, seed.getJSONObject("version")));
        onPage(P + "personArchives/detail.do", q -> {
            JSONObject u = must(q.userOrNull(), "请先登录");
            StringBuilder b = new StringBuilder();
            String[] rows = {"姓名", "realName", "性别", "sex", "身份证号", "idNo", "手机", "phone", "档案号", "residentID", "企业", "enterpriseName"};
            for (int i = 0; i < rows.length; i += 2) b.append("<p>").append(rows[i]).append("：").append(esc(u.getString(rows[i + 1]))).append("</p>");
            return html("基本档案", b.toString());
        });
        onPage(P + "appgetpsw.do", q -> { // the web page for a forgotten password; success redirects to passwordReset.do
            String username = q.opt("username", ""), note = "";
            if (q.opt("action") != null) note = "验证码已发送至" + sendCode(must(find(users, "username", username), "用户不存在").getString("phone"));
            else if (q.opt("authCode") != null) {
                JSONObject u = must(find(users, "username", username), "用户不存在");
                useCode(u.getString("phone"), q.opt("authCode"));
                u.put("password", q.need("password"));
                Reply r = new Reply(302, "text/html", new byte[0]);
                r.location = q.base + "personal/passwordReset.do?username=" + enc(username) + "&token=" + enc(u.getString("token"));
                return r;
            }
            return html("找回密码", esc(note) + "<form method='post'>用户名<input name='username' value='" + esc(username)
                    + "'/><button name='action' value='send'>获取验证码</button><br/>验证码<input name='authCode'/><br/>新密码<input name='password'/>"
                    + "<button>重置密码</button></form><a href='raldaren:back'>返回</a>");
        });
        onPage(P + "passwordReset.do", q -> {
            JSONObject u = find(users, "username", q.need("username"));
            check(u != null && u.getString("token").equals(q.opt("token")), "链接无效");
            return html("重置成功", "<p>" + esc(u.getString("username")) + "，密码已重置。</p>");
        });

        // ---- 医生服务器 (residents are the users with an idNo / residentID)
        on(D + "index/main.do", q -> {
            JSONObject u = q.userOrNull(), r = resident("idNo", q.opt("idNum", u == null ? null : u.getString("idNo")));
            List<JSONObject> signs = sorted(signRecords, is("residentID", r.getString("residentID")), "qysj");
            return ok(OK, obj("idNum", r.get("idNo"), "residentName", name(r), "residentID", r.get("residentID"),
                    "evaluationCount", all(evaluations, is("idNum", r.get("idNo"))).size(), "servicePackCount", packs(r, false).size(),
                    "pendingServiceCount", pending(r), "signState", signs.isEmpty() ? "" : signs.get(0).get("state")));
        });
        on(D + "evaluation/list.do", q -> {
            long cursor = q.authed().opt("nextID") == null || "0".equals(q.opt("nextID")) ? Long.MAX_VALUE : q.num("nextID");
            int limit = q.num("limit", 10);
            check(limit > 0, "limit须大于0");
            List<JSONObject> list = sorted(evaluations, is("idNum", q.need("idNum")).and(e -> e.getLongValue("id") < cursor), "id");
            return ok(OK, list.subList(0, Math.min(limit, list.size())));
        });
        on(D + "evaluation/update.do", q -> {
            JSONObject u = q.user(), e = must(find(evaluations, "id", q.need("id")), "评价不存在");
            check(e.getString("idNum").equals(u.getString("idNo")), "只能评价自己接受的服务");
            check(q.need("score").matches("[1-5]"), "评分须为1到5");
            e.put("score", q.need("score"));
            e.put("remark", q.opt("remark", ""));
            return ok("评价成功", e);
        });
        on(D + "intervention/info.do", q -> ok(OK, sorted(seed.getJSONArray("interventions"), is("idNum", resident("idNo", q.authed().need("idNum")).get("idNo")), "date")));
        on(D + "healthyTree/count.do", q -> {
            Predicate<JSONObject> ofId = is("idNum", resident("idNo", q.authed().need("idNum")).get("idNo"));
            JSONArray out = new JSONArray();
            for (JSONObject t : all(seed.getJSONArray("treeTypes"), x -> true))
                out.add(obj("type", t.get("type"), "name", t.get("name"), "count", all(seed.getJSONArray("tree"), ofId.and(is("type", t.get("type")))).size()));
            return ok(OK, out);
        });
        on(D + "healthyTree/detail.do", q -> {
            String idNum = resident("idNo", q.authed().need("id")).getString("idNo"), type = q.need("type");
            must(find(seed.getJSONArray("treeTypes"), "type", type), "未知的类型");
            return ok(OK, sorted(seed.getJSONArray("tree"), is("idNum", idNum).and(is("type", type)), "date"));
        });
        on(D + "servicePack/list.do", q -> ok(OK, packs(resident("residentID", q.need("residentID")), false)));
        on(D + "servicePack/completed.do", q -> ok(OK, packs(resident("residentID", q.need("residentID")), true)));
        on(D + "servicePack/detail.do", q -> ok(OK, must(first(packs, is("packageID", q.need("packageID")).and(is("residentID", q.need("residentID")))
                .and(is("yszId", q.need("yszId"))).and(is("grdabh", q.need("grdabh")))), "服务包不存在")));
        on(D + "lyts/count.do", q -> ok(OK, obj("count", pending(resident("idNo", q.authed().need("idNum"))))));
        on(D + "sign/records.do", q -> {
            JSONArray list = new JSONArray();
            for (JSONObject s : sorted(signRecords, is("residentID", resident("residentID", q.authed().need("residentID")).get("residentID")), "qysj")) {
                JSONObject o = pick(s, "qylx", "yszid", "oid", "qyxyid", "state", "url", "qysj", "ysxm");
                o.put("url", "0".equals(s.getString("qylx")) ? "" : q.base + "doctor/sign/protocol.do?id=" + enc(s.getString("qyxyid")));
                list.add(o);
            }
            return ok(OK, obj("list", list));
        });
        on(D + "sign/form.do", q -> {
            JSONObject s = sign(q.authed().need("qyid")), r = resident("residentID", s.getString("residentID"));
            String[] photos = {"upload/sign/" + s.getString("qyxyid") + "-idcard.png", "upload/sign/" + s.getString("qyxyid") + "-protocol.png"};
            for (int i = 0; i < 2; i++) photos[i] = files.containsKey(photos[i]) ? q.base + "ihealth/" + photos[i] : "";
            return ok(OK, obj("residentName", name(r), "sex", r.get("sex"), "avatar", avatarUrl(q, r), "idCardPhoto", photos[0], "protocolPhoto", photos[1]));
        });
        onPage(D + "sign/protocol.do", q -> {
            JSONObject s = sign(q.need("id")), r = resident("residentID", s.getString("residentID"));
            return html("签约协议", "<p>" + esc(s.getString("protocol")) + "</p><p>居民：" + esc(name(r)) + "　医生："
                    + esc(s.getString("ysxm")) + "　签约时间：" + esc(s.getString("qysj")) + "</p><a href='yjk://page/goBack'>返回</a>");
        });
    }

    /********************************** exchange ********************************/
    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        Req q = null;
        try {
            q = parse(ex);
            Route route = routes.get(q.path);
            if (route != null) {
                synchronized (this) { reply = route.handle(q); }
            } else {
                byte[] body = null;
                if (q.path.startsWith("/ihealth/upload/")) synchronized (this) { body = files.get(q.path.substring(9)); }
                reply = body != null ? new Reply(200, contentType(q.path), body) : new Reply(404, "text/plain", ("no such path: " + q.path).getBytes(UTF8));
            }
        } catch (Refusal e) {
            reply = q != null && pages.contains(q.path) ? html("出错了", "<p>" + esc(e.getMessage()) + "</p><a href='raldaren:back'>返回</a>") : envelope(0, e.getMessage(), "");
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
    }

    /** Query string plus an urlencoded or multipart/form-data body. */
    private Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.path = ex.getRequestURI().getPath();
        q.headers = ex.getRequestHeaders();
        q.base = "http://" + (q.headers.getFirst("Host") == null ? "localhost:" + getPort() : q.headers.getFirst("Host")) + "/";
        form(ex.getRequestURI().getRawQuery(), q.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(q.headers.getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) multipart(body, boundary.group(1), q);
        else if (body.length > 0) form(new String(body, UTF8), q.params);
        return q;
    }

    private static void form(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text parts become parameters, parts with a filename become uploads. */
    private static void multipart(byte[] b, String boundary, Req q) {
        byte[] delim = ("--" + boundary).getBytes(UTF8), blank = "\r\n\r\n".getBytes(UTF8);
        for (int at = indexOf(b, delim, 0), next; at >= 0 && at + delim.length < b.length && b[at + delim.length] != '-'; at = next) {
            int start = at + delim.length + 2, headEnd = indexOf(b, blank, start);
            next = indexOf(b, delim, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(b, start, headEnd - start, UTF8), name = attribute(head, "name"), filename = attribute(head, "filename");
            byte[] content = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (name != null && filename != null) q.uploads.put(name, content);
            if (name != null) q.params.put(name, filename != null ? filename : new String(content, UTF8));
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (b[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /********************************** replies ********************************/
    private static Reply ok(String message, Object data) { return envelope(1, message, data == null ? "" : data); }

    private static Reply envelope(int statusCode, String message, Object data) {
        return new Reply(200, "application/json;charset=UTF-8", JSON.toJSONString(obj("statusCode", statusCode, "message", message, "data", data)).getBytes(UTF8));
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html;charset=UTF-8", ("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF8));
    }

    /** The slice the request's start (default 0) and limit (default 10) ask for. */
    private static List<?> page(Req q, List<?> all) {
        int start = q.num("start", 0), limit = q.num("limit", 10);
        check(start >= 0 && limit > 0, "分页参数不正确");
        return all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()));
    }

    /********************************** helpers ********************************/
    private static void check(boolean condition, String refusal) { if (!condition) throw new Refusal(refusal); }

    private static <T> T must(T value, String refusal) { check(value != null, refusal); return value; }

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) o.put(k, from.containsKey(k) ? from.get(k) : "");
        return o;
    }

    private static Predicate<JSONObject> is(String key, Object value) { return o -> String.valueOf(value).equals(o.getString(key)); }

    private static List<JSONObject> all(JSONArray array, Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) if (filter.test(array.getJSONObject(i))) list.add(array.getJSONObject(i));
        return list;
    }

    private static JSONObject first(JSONArray array, Predicate<JSONObject> filter) {
        List<JSONObject> list = all(array, filter);
        return list.isEmpty() ? null : list.get(0);
    }

    private static JSONObject find(JSONArray array, String key, Object value) { return first(array, is(key, value)); }

    /** Matching entries, largest key (newest) first. */
    private static List<JSONObject> sorted(JSONArray array, Predicate<JSONObject> filter, String key) {
        List<JSONObject> list = all(array, filter);
        list.sort(Comparator.comparing((JSONObject o) -> o.get(key) instanceof Number ? String.format("%020d", o.getLongValue(key)) : o.getString(key)).reversed());
        return list;
    }

    private static long id(JSONObject o) { return o.getLongValue("id"); }

    private static Predicate<JSONObject> mine(JSONObject u) { return is("userId", id(u)); }

    private static boolean member(JSONObject holder, JSONObject user) {
        if (user != null) for (Object x : holder.getJSONArray(MEMBERS)) if (((Number) x).longValue() == id(user)) return true;
        return false;
    }

    private long newId() { return ++nextId; }

    private static String name(JSONObject u) { return u.getString("realName").isEmpty() ? u.getString("username") : u.getString("realName"); }

    private static String now(String format) { return new SimpleDateFormat(format).format(new Date()); }

    private static String mask(String phone) { return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4); }

    private static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"); }

    private static String enc(String s) throws UnsupportedEncodingException { return URLEncoder.encode(s, "UTF-8"); }

    private static String contentType(String path) {
        return path.endsWith(".png") ? "image/png" : path.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
    }

    /** Keeps the upload of the given field under upload/dir/ and answers its path below the ihealth base. */
    private String store(String dir, String prefix, Req q, String field) {
        String fileName = q.params.get(field);
        int dot = fileName.lastIndexOf('.');
        String path = "upload/" + dir + "/" + prefix + "-" + newId() + (dot < 0 ? "" : fileName.substring(dot).toLowerCase());
        files.put(path, q.uploads.get(field));
        return path;
    }

    /** A circle's photoPath is relative to upload/avatar/. */
    private void circleAvatar(Req q, JSONObject c) {
        if (q.uploads.containsKey("avatar")) c.put("photoPath", store("avatar", "c" + c.get("id"), q, "avatar").substring("upload/avatar/".length()));
    }

    /** Texts a fresh auth code to the phone; answers the phone number masked. */
    private String sendCode(String phone) {
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        text(phone, "您的验证码是" + codes.get(phone));
        return mask(phone);
    }

    private void useCode(String phone, String code) {
        check(code.equals(codes.get(phone)), "验证码错误");
        codes.remove(phone);
    }

    private void text(String phone, String message) {
        sms.put(phone, message);
        System.out.println("[SMS to " + phone + "] " + message);
    }

    private JSONObject circle(Req q) { return must(find(circles, "id", q.need("groupId")), "健康圈不存在"); }

    private static JSONObject group(JSONObject c, JSONObject user) {
        JSONObject g = pick(c, "id", "name", "description", "notice", "photoPath");
        g.put("isMy", member(c, user));
        return g;
    }

    private JSONObject userById(long id) { return must(find(users, "id", id), "用户不存在"); }

    private JSONObject resident(String key, String value) {
        JSONObject r = value == null ? null : find(users, key, value);
        check(r != null && !r.getString(key).isEmpty(), "居民不存在");
        return r;
    }

    private JSONObject sign(String qyid) { return must(find(signRecords, "qyxyid", qyid), "签约记录不存在"); }

    private static JSONObject person(JSONObject u) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : u.entrySet()) if (!HIDDEN.contains(e.getKey())) o.put(e.getKey(), e.getValue());
        return o;
    }

    private static JSONObject brief(JSONObject u) { return pick(u, "id", "username", "realName", "idNo", "photoPath", "sex"); }

    private static String avatarUrl(Req q, JSONObject u) { return u.getString("photoPath").isEmpty() ? null : q.base + "ihealth/" + u.getString("photoPath"); }

    private static Object latestWeight(JSONObject u) {
        JSONArray w = u.getJSONArray("weights");
        return w.isEmpty() ? "" : w.getJSONObject(w.size() - 1).get("weight");
    }

    /** The family named by familyId, which the caller must belong to. */
    private JSONObject family(Req q) {
        JSONObject f = must(find(families, "id", q.num("familyId")), "家庭不存在");
        check(member(f, q.user()), "您不在该家庭中");
        return f;
    }

    private JSONArray members(JSONObject family, JSONObject except) {
        JSONArray out = new JSONArray();
        for (Object m : family.getJSONArray(MEMBERS)) if (except == null || ((Number) m).longValue() != id(except)) out.add(brief(userById(((Number) m).longValue())));
        return out;
    }

    private List<JSONObject> myFamilies(JSONObject u) { return all(families, f -> member(f, u)); }

    private boolean shareFamily(JSONObject a, JSONObject b) { return !all(families, f -> member(f, a) && member(f, b)).isEmpty(); }

    /** Oneself or a family member. */
    private JSONObject visible(JSONObject u, long userId) {
        JSONObject t = userById(userId);
        check(t == u || shareFamily(u, t), "无权查看该用户");
        return t;
    }

    /** The caller's own record named by the given parameter. */
    private JSONObject myRecord(Req q, String key) {
        JSONObject r = find(records, "id", q.num(key));
        check(r != null && r.getLongValue("userId") == id(q.user()), "记录不存在");
        return r;
    }

    private static JSONObject record(Req q, JSONObject r) {
        JSONObject o = pick(r, "id", "hospitalName", "department", "diagnosis", "visitDate");
        JSONArray images = new JSONArray();
        for (Object path : r.getJSONArray("images")) images.add(q.base + "ihealth/" + path);
        o.put("images", images);
        return o;
    }

    private List<JSONObject> news(String key, Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject n : all(seed.getJSONArray(key), filter)) list.add(pick(n, "id", "title", "content"));
        return list;
    }

    /** The resident's service packs with their progress; only the completed ones if asked. */
    private JSONArray packs(JSONObject resident, boolean completedOnly) {
        JSONArray out = new JSONArray();
        for (JSONObject p : all(packs, is("residentID", resident.getString("residentID")))) {
            int total = 0, done = 0;
            for (JSONObject item : all(p.getJSONArray("items"), i -> true)) { total += item.getIntValue("total"); done += item.getIntValue("done"); }
            if (!completedOnly || done >= total) out.add(obj("packageID", p.get("packageID"), "name", p.get("name"), "yszId", p.get("yszId"),
                    "grdabh", p.get("grdabh"), "total", total, "done", done, "completed", done >= total));
        }
        return out;
    }

    /** Services still owed to the resident (履约提示): what is left over all his packs. */
    private int pending(JSONObject resident) {
        int left = 0;
        for (JSONObject p : all(packs(resident, false), p -> true)) left += p.getIntValue("total") - p.getIntValue("done");
        return left;
    }
}
