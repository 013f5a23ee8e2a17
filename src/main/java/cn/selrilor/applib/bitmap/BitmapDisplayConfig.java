package cn.selrilor.applib.bitmap;

/**
 * Passed to ImageLoadCallBack.loadCompleted; it carries no settings of its own.
 */
public class BitmapDisplayConfig {
}
