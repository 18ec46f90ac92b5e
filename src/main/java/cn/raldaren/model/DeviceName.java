/*
 * Each constant carries a fixed upload parameter name that getKey returns unchanged, so
 * WEIGHING_SCALE.getKey() gives weighingScaleId.
 */
package cn.raldaren.model;

/**
 * 可绑定的设备，key 为上传时使用的参数名
 */
public enum DeviceName {
    WRISTBAND("wristbandId"),               //手环
    WEIGHING_SCALE("weighingScaleId"),      //体重秤
    BLOOD_PRESSURE_MONITOR("bloodPressureMonitorId"); //血压计

    private final String key;

    DeviceName(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
