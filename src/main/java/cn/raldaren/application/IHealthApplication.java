package cn.raldaren.application;

import android.app.Application;
import android.content.Context;

import cn.raldaren.service.CircleService;
import cn.raldaren.service.ImageLoaderService;
import cn.raldaren.service.UserService;

import io.rong.imkit.RongIM;

/**
 * 应用入口：初始化图片加载和融云 IM，并提供各个服务。
 */
public class IHealthApplication extends Application {

    private ImageLoaderService mImageLoaderService;

    @Override
    public void onCreate() {
        super.onCreate();
        mImageLoaderService = new ImageLoaderService();
        mImageLoaderService.initImageLoader(this);
        RongIM.init(this);
    }

    /**
     * A new service per call: it keeps the given context for its prompts and requests, so it must
     * not outlive the screen that asked for it.
     */
    public CircleService getCircleService(Context context) {
        return new CircleService(context);
    }

    public UserService getUserService(Context context) {
        return new UserService(context);
    }

    /**
     * 全局唯一的图片加载服务
     */
    public ImageLoaderService getImageLoaderManager() {
        return mImageLoaderService;
    }
}
