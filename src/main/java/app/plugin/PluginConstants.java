package app.plugin;

/**
 * 插件管理用到的常量
 */
public class PluginConstants {

    /** 应用数据根目录, 后接包名/plugins_dir/插件包名/版本号 */
    public static String dataDir = "/data/data/";

    /** 视为失败的状态码 */
    public static final int[] errorStatuses = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};
}
