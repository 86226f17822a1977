package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.plugin.entity.PluginEntity;
import app.plugin.report.PluginReporter;
import app.plugin.util.FileUtils;

import com.solvetra.pluginbase.PluginBaseInterface;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PluginBridge {

    public Context context;
    public Activity activity;
    public PluginBaseInterface pluginInterface;
    public PluginManager pluginManager;

    public ConcurrentHashMap<String, PluginEntity> entities = new ConcurrentHashMap<>();

    public PluginBridge(Context context, Activity activity, PluginBaseInterface pluginInterface, PluginManager pluginManager) {
        this.context = context;
        this.activity = activity;
        this.pluginInterface = pluginInterface;
        this.pluginManager = pluginManager;
        new Handler(Looper.myLooper());
    }

    @JavascriptInterface
    public void LoadPlugin(String jsonStr) {
        LoadPlugin2(null, jsonStr);
    }

    /**
     * Use eventName to emit or listen.
     */
    @JavascriptInterface
    public void LoadPlugin2(String eventName, String jsonStr) {
        Log.d("PluginBridge", "pluginManagerVersion = 1.2.25");

        PluginEntity requestEntity;
        try {
            Log.d("PluginBridge", "::parseEntity jsonStr = " + jsonStr);
            JSONObject json = new JSONObject(jsonStr);
            String name = json.optString("name");
            String packageName = json.optString("packageName");
            String version = json.optString("version");
            int minVersionCode = json.optInt("versionCodeMin");
            int maxVersionCode = json.optInt("versionCodeMax");
            String marketCode = pluginInterface.getMarketCode();
            String downloadUrl = json.optString("downloadUrl");
            String bridgeName = json.optString("bridgeName");
            String className = json.optString("className");
            String initMethod = json.optString("initMethod");
            String listener = json.optString("listener");
            String listener2 = json.optString("listener2");
            boolean debug = json.optBoolean("debug");
            String md5 = json.optString("md5");
            if (md5 == null || "".equals(md5)) {
                md5 = FileUtils.getMd5FromUrl(downloadUrl);
                Log.d("PluginBridge", "downloadUrl contains md5 = " + md5);
            }
            requestEntity = new PluginEntity();
            requestEntity.eventName = eventName;
            requestEntity.name = name;
            requestEntity.packageName = packageName;
            requestEntity.version = version;
            requestEntity.minVersionCode = minVersionCode;
            requestEntity.maxVersionCode = maxVersionCode;
            requestEntity.downloadUrl = downloadUrl;
            requestEntity.bridgeName = bridgeName;
            requestEntity.className = className;
            requestEntity.initMethod = initMethod;
            requestEntity.listener = listener;
            requestEntity.listener2 = listener2;
            requestEntity.md5 = md5;
            requestEntity.marketCode = marketCode;
            // debug mode only in a debuggable build: it inits any class the page names
            requestEntity.debug = debug && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            Log.e("PluginBridge", "::parseEntity error. " + e);
            requestEntity = null;
        }

        if (requestEntity == null) {
            Log.d("PluginBridge", "requestEntity is null. So return.");
            return;
        }

        final String pkgName = requestEntity.packageName;
        final PluginEntity cachedEntity = entities.get(pkgName);
        if (requestEntity.debug) {
            // debug : directly init plugin class.
            initPluginDirectly(requestEntity);
            entities.remove(pkgName);
            return;
        }

        if ("-1".equals(requestEntity.version)) {
            PluginEntity pluginEntity = PluginManager.pluginEntities.get(pkgName);
            DexClassLoader dexClassLoader = pluginEntity != null ? pluginEntity.dexClassLoader : null;
            if (dexClassLoader == null) {
                // 如果不存在，则查询本地多个版本
                PluginEntity[] localRecords = pluginManager.getLoadHistory(pkgName);
                if (localRecords == null || localRecords.length == 0) {
                    // 没有dex、odex、lib
                    try {
                        JSONObject retJson = new JSONObject();

                        requestEntity.status = -8;

                        retJson.put("status", 0);
                        retJson.put("error_code", -8);

                        if (eventName != null && !eventName.isEmpty()) {
                            JSONObject jsParamJson = new JSONObject();
                            jsParamJson.put("type", 2);
                            jsParamJson.put("param", retJson.toString());

                            String jsParam = jsParamJson.toString();
                            pluginInterface.emitEvent(eventName, jsParam);
                        } else {
                            String callback = requestEntity.listener;
                            pluginInterface.evaluateJsFunction(callback, retJson.toString());
                        }
                        entities.remove(pkgName);
                    } catch (Exception e) {
                        Log.e("PluginBridge", "Debug error." + e);
                    }
                    return;
                } else {
                    PluginEntity topRecord = localRecords[0];
                    final int versionCode = topRecord.versionCode;
                    requestEntity.version = String.valueOf(versionCode);
                    requestEntity.versionCode = versionCode;
                    requestEntity.minVersionCode = versionCode;
                    requestEntity.maxVersionCode = versionCode;
                }
            } else {
                // 直接初始化
                initPluginDirectly(requestEntity);
                entities.remove(pkgName);
                return;
            }
        }
        if (cachedEntity != null) {
            Log.d("PluginBridge", "There is a cachedEntity.So return");
            return;
        }
        entities.put(pkgName, requestEntity);
        BridgeCallback callback = new BridgeCallback();

        PluginManager manager = this.pluginManager;
        String downloadUrl = requestEntity.downloadUrl;
        String packageName = requestEntity.packageName;
        String listener2 = requestEntity.listener2;
        String requestEventName = requestEntity.eventName;
        int minVersionCode = requestEntity.minVersionCode;
        int maxVersionCode = requestEntity.maxVersionCode;
        request:
        {
            if (packageName != null && !packageName.isEmpty()) {
                Log.d("PluginManager", "mPluginMap = " + PluginManager.pluginEntities);
                ConcurrentHashMap<String, PluginEntity> pluginMap = PluginManager.pluginEntities;
                if (pluginMap != null) {
                    for (String key : ((AbstractMap<String, PluginEntity>) pluginMap).keySet()) {
                        PluginEntity pluginEntity = PluginManager.pluginEntities.get(key);
                        Log.d("PluginManager", "key = " + key);
                        if (pluginEntity != null) {
                            Log.d("PluginManager", "pluginEntity packageName = " + pluginEntity.packageName);
                        } else {
                            Log.d("PluginManager", "pluginEntity is null");
                        }
                    }
                }
                PluginEntity cached = manager.getEntity(packageName);
                if (cached == null) {
                    Log.d("PluginManager", "cachedEntity is null.");
                    if (requestEntity.callbacks == null) {
                        requestEntity.callbacks = new ArrayList<>();
                    }
                    requestEntity.callbacks.add(callback);
                    if (!"".equals(requestEntity.packageName)) {
                        String entityPackage = requestEntity.packageName;
                        if (PluginManager.pluginEntities.get(entityPackage) == null) {
                            PluginManager.pluginEntities.put(entityPackage, requestEntity);
                        }
                    }
                    String localPackage = requestEntity.packageName;
                    int localMinVersion = requestEntity.minVersionCode;
                    int localMaxVersion = requestEntity.maxVersionCode;
                    String pluginDir = PluginConstants.dataDir + manager.context.getPackageName()
                            + File.separator + "plugins_dir" + File.separator + localPackage;
                    File[] versionDirs = new File(pluginDir).listFiles(new VersionDirFilter(manager, localMinVersion, localMaxVersion));
                    File targetPluginFile;
                    if (versionDirs != null && versionDirs.length > 0) {
                        int length = versionDirs.length;
                        int targetIndex = 0;
                        int highestVersion = 0;
                        // pick the directory with the highest version number
                        for (int index = 0; index < length; index++) {
                            int dirVersion = Integer.parseInt(versionDirs[index].getName());
                            if (dirVersion > highestVersion) {
                                targetIndex = index;
                                highestVersion = dirVersion;
                            }
                        }
                        if (targetIndex >= 0 && targetIndex < length) {
                            targetPluginFile = versionDirs[targetIndex];
                        } else {
                            targetPluginFile = null;
                        }
                    } else {
                        targetPluginFile = null;
                    }
                    Log.d("PluginManager", "targetPluginFile = " + targetPluginFile);
                    JSONObject localJson;
                    if (targetPluginFile != null) {
                        File[] emptyFiles = targetPluginFile.listFiles(new EmptyFileFilter(manager));
                        if (emptyFiles != null && emptyFiles.length > 0) {
                            Log.d("PluginManager", "emptyFiles exist. So return");
                            localJson = null;
                        } else {
                            File[] dexFiles = targetPluginFile.listFiles(new DexFileFilter(manager));
                            if (dexFiles != null && dexFiles.length != 0) {
                                File[] odexFiles = targetPluginFile.listFiles(new OdexDirFilter(manager));
                                if (odexFiles != null && odexFiles.length != 0) {
                                    File[] libFiles = targetPluginFile.listFiles(new LibDirFilter(manager));
                                    try {
                                        localJson = new JSONObject();
                                        String dexPath = dexFiles[0].getAbsolutePath();
                                        String odexPath = odexFiles[0].getAbsolutePath();
                                        String versionName = targetPluginFile.getName();
                                        localJson.put("key_dex", dexPath);
                                        localJson.put("key_odex", odexPath);
                                        localJson.put("key_versionCode", versionName);
                                        if (libFiles != null && libFiles.length > 0) {
                                            localJson.put("key_lib", libFiles[0].getAbsolutePath());
                                        }
                                        Log.d("PluginManager", "::checkLocal retJson = " + localJson.toString());
                                    } catch (Exception e) {
                                        Log.e("PluginManager", "::check error. " + e);
                                        localJson = null;
                                    }
                                } else {
                                    Log.d("PluginManager", "odexFiles isn't exist.So return.");
                                    localJson = null;
                                }
                            } else {
                                Log.d("PluginManager", "dexFiles isn't exist.So return.");
                                localJson = null;
                            }
                        }
                    } else {
                        localJson = null;
                    }
                    if (localJson == null) {
                        Log.d("PluginManager", "minVersionCode = " + minVersionCode + ",maxVersionCode = " + maxVersionCode);
                        if (minVersionCode > 0 && maxVersionCode > 0 && minVersionCode <= maxVersionCode) {
                            requestEntity.versionCode = maxVersionCode;
                        } else if (minVersionCode <= 0 && maxVersionCode > 0) {
                            requestEntity.versionCode = maxVersionCode;
                        } else {
                            if (minVersionCode <= 0 || maxVersionCode > 0) {
                                Log.d("PluginManager", "STATE_PLUGIN_REQUEST_PARAMS_ERROR");
                                requestEntity.status = -1;
                                manager.sendStatus(-1, requestEntity.downloadUrl);
                                manager.notifyListeners(packageName, -1);
                                break request;
                            }
                            requestEntity.versionCode = minVersionCode;
                        }
                        requestEntity.firstLoad = true;
                        try {
                            JSONObject firstLoadJson = new JSONObject();
                            firstLoadJson.put("first_load", requestEntity.firstLoad);
                            if (requestEventName != null && !requestEventName.isEmpty()) {
                                JSONObject eventJson = new JSONObject();
                                eventJson.put("type", 1);
                                eventJson.put("param", firstLoadJson.toString());
                                pluginInterface.emitEvent(requestEventName, eventJson.toString());
                            } else if (listener2 != null && !"".equals(listener2)) {
                                pluginInterface.evaluateJsFunction(listener2, firstLoadJson.toString());
                            }
                        } catch (Exception e) {
                            Log.e("PluginManager", "callback " + listener2 + " error." + e);
                        }
                        if (downloadUrl != null && !"".equals(downloadUrl)) {
                            Log.d("PluginManager", "download");
                            String md5 = requestEntity.md5;
                            if (md5 == null || "".equals(md5)) {
                                String urlMd5 = FileUtils.getMd5FromUrl(downloadUrl);
                                Log.d("PluginManager", "downloadUrl contains md5 = " + urlMd5);
                                if (urlMd5 != null && !"".equals(urlMd5)) {
                                    requestEntity.md5 = urlMd5;
                                }
                            }
                            manager.download(requestEntity);
                        } else {
                            Log.d("PluginManager", "requestPlugin");
                            new Thread(new PluginRequestTask(manager, requestEntity)).start();
                        }
                    } else {
                        String dexPath = localJson.optString("key_dex");
                        String odexPath = localJson.optString("key_odex");
                        String libPath = localJson.optString("key_lib");
                        int versionCode = localJson.optInt("key_versionCode");
                        if (libPath != null && libPath.length() > 0) {
                            String abi = FileUtils.getLibAbiName();
                            File abiDir = new File(libPath + File.separator + abi);
                            File armDir = new File(libPath + File.separator + "armeabi-v7a");
                            if (abiDir.exists()) {
                                libPath = libPath + File.separator + abi;
                            } else if (armDir.exists()) {
                                libPath = libPath + File.separator + "armeabi-v7a";
                            }
                        }
                        Log.d("PluginManager", "dexPath = " + dexPath);
                        Log.d("PluginManager", "odexPath = " + odexPath);
                        Log.d("PluginManager", "versionCode = " + versionCode);
                        Log.d("PluginManager", "libPath = " + libPath);
                        requestEntity.versionCode = versionCode;
                        requestEntity.firstLoad = false;
                        try {
                            JSONObject firstLoadJson = new JSONObject();
                            firstLoadJson.put("first_load", requestEntity.firstLoad);
                            if (requestEventName != null && !requestEventName.isEmpty()) {
                                JSONObject eventJson = new JSONObject();
                                eventJson.put("type", 1);
                                eventJson.put("param", firstLoadJson.toString());
                                pluginInterface.emitEvent(requestEventName, eventJson.toString());
                            } else if (listener2 != null && !"".equals(listener2)) {
                                pluginInterface.evaluateJsFunction(listener2, firstLoadJson.toString());
                            }
                        } catch (Exception e) {
                            Log.e("PluginManager", "callback " + listener2 + " error." + e);
                        }
                        manager.loadDexClass(packageName, dexPath, odexPath, libPath);
                    }
                } else if (manager.checkVersionCode(cached.versionCode, minVersionCode, maxVersionCode)) {
                    DexClassLoader dexClassLoader = cached.dexClassLoader;
                    Log.d("PluginManager", "dexClassLoader = " + dexClassLoader);
                    if (dexClassLoader == null) {
                        requestEntity.firstLoad = true;
                        try {
                            JSONObject firstLoadJson = new JSONObject();
                            firstLoadJson.put("first_load", requestEntity.firstLoad);
                            if (requestEventName != null && !requestEventName.isEmpty()) {
                                JSONObject eventJson = new JSONObject();
                                eventJson.put("type", 1);
                                eventJson.put("param", firstLoadJson.toString());
                                pluginInterface.emitEvent(requestEventName, eventJson.toString());
                            } else if (listener2 != null && !"".equals(listener2)) {
                                pluginInterface.evaluateJsFunction(listener2, firstLoadJson.toString());
                            }
                        } catch (Exception e) {
                            Log.e("PluginManager", "callback " + listener2 + " error." + e);
                        }
                        if (requestEntity.callbacks == null) {
                            requestEntity.callbacks = new ArrayList<>();
                        }
                        requestEntity.callbacks.add(callback);
                        cached.callbacks.add(callback);
                    } else {
                        Log.d("PluginManager", "listener = " + callback);
                        requestEntity.firstLoad = false;
                        try {
                            JSONObject firstLoadJson = new JSONObject();
                            firstLoadJson.put("first_load", requestEntity.firstLoad);
                            if (requestEventName != null && !requestEventName.isEmpty()) {
                                JSONObject eventJson = new JSONObject();
                                eventJson.put("type", 1);
                                eventJson.put("param", firstLoadJson.toString());
                                pluginInterface.emitEvent(requestEventName, eventJson.toString());
                            } else if (listener2 != null && !"".equals(listener2)) {
                                pluginInterface.evaluateJsFunction(listener2, firstLoadJson.toString());
                            }
                        } catch (Exception e) {
                            Log.e("PluginManager", "callback " + listener2 + " error." + e);
                        }
                        requestEntity.status = 4;
                        manager.sendStatus(4, requestEntity.downloadUrl);
                        callback.onPluginLoaded(packageName, requestEntity.version, dexClassLoader);
                    }
                } else {
                    Log.d("PluginManager", "checkVersionCode false");
                    requestEntity.status = -12;
                    manager.sendStatus(-12, requestEntity.downloadUrl);
                    callback.onPluginFailed(packageName, -12);
                }
            } else {
                Log.d("PluginManager", "packageName is null.");
                callback.onPluginFailed(packageName, -1);
            }
        }

        String uuid = pluginInterface.getUUID();
        int minCode = requestEntity.minVersionCode;
        int maxCode = requestEntity.maxVersionCode;
        String appVersion = minCode + "|" + maxCode;
        new StringBuilder()
                .append(PluginReporter.trackUrl())
                .append("&uuid=").append(uuid).append("&bi_verson").append(1).append("&event=")
                .append("h5plugin_startup").append("&reporter=").append("h5plugin").append("&app_version=").append(minCode)
                .append("|").append(maxCode).append("&referrer=").append("").append("&package_name=").append(pkgName);
        String referrer = pluginInterface.getReferrer();
        PluginReporter.getInstance(context, pluginInterface).h5pluginStartup("h5plugin", appVersion, referrer, pkgName, "");

    }

    /**
     * 直接初始化插件，给当前的类去执行初始化方法
     */
    public final void initPluginDirectly(PluginEntity requestEntity) {
        try {
            Log.d("PluginBridge", "Debug mode: initPlugin directly");
            JSONObject retJson = new JSONObject();
            String jsFunction = requestEntity.listener;
            String eventName = requestEntity.eventName;

            String className = requestEntity.className;
            String initMethod = requestEntity.initMethod;
            String packageName = requestEntity.packageName;
            PluginEntity pluginEntity = PluginManager.pluginEntities.get(packageName);
            DexClassLoader pluginDexClassLoader = pluginEntity != null ? pluginEntity.dexClassLoader : null;
            ClassLoader realClassLoader = pluginDexClassLoader != null ? pluginDexClassLoader : getClass().getClassLoader();
            Map<String, Object> initParams = buildInitParams(requestEntity);
            if (initPlugin(realClassLoader, className, initMethod, initParams)) {
                requestEntity.status = 5;

                retJson.put("status", 4);
            } else {
                requestEntity.status = -10;

                retJson.put("status", 0);
                retJson.put("error_code", -10);
            }
            if (eventName != null && !eventName.isEmpty()) {
                JSONObject jsParamJson = new JSONObject();
                jsParamJson.put("type", 2);
                jsParamJson.put("param", retJson.toString());

                String jsParam = jsParamJson.toString();
                pluginInterface.emitEvent(eventName, jsParam);
            } else {
                pluginInterface.evaluateJsFunction(jsFunction, retJson.toString());
            }
        } catch (Exception e) {
            Log.e("PluginBridge", "Debug error." + e);
        }
    }


    /**
     * build initParams
     */
    public HashMap<String, Object> buildInitParams(PluginEntity entity) {
        if (entity == null) {
            return null;
        }

        HashMap<String, Object> params = new HashMap<>();

        HashMap<String, Method> apis = new HashMap<>();
        Method[] methods = pluginInterface.getClass().getDeclaredMethods();
        if (methods != null && methods.length > 0) {
            for (Method method : methods) {
                String methodName = method.getName();
                apis.put(methodName, method);
            }
        }
        String packageName = entity.packageName;
        int versionCode = entity.versionCode;
        String bridgeName = entity.bridgeName;
        String resPath = PluginConstants.dataDir + context.getPackageName() + File.separator + "plugins_dir" + File.separator + packageName + File.separator + versionCode;

        params.putAll(apis);
        params.put("jsView", pluginInterface);
        params.put("context", context);
        params.put("activity", activity);
        params.put("res", resPath);
        params.put("bridgeName", bridgeName);

        return params;
    }

    /**
     * init plugin
     */
    public boolean initPlugin(ClassLoader classLoader, String className, String initMethodName, Map<String, Object> params) {
        try {
            Log.d("PluginBridge", "::initPlugin className = " + className + ",initMethodName = " + initMethodName);
            Class<?> clazz = classLoader.loadClass(className);
            Log.d("PluginBridge", "::initPlugin clazz = " + clazz);
            Constructor<?> constructor = clazz.getConstructor();
            Log.d("PluginBridge", "::initPlugin constructor = " + constructor);
            Object plugin = constructor.newInstance();
            Log.d("PluginBridge", "::initPlugin obj = " + plugin);
            Method method = plugin.getClass().getMethod(initMethodName, Map.class);
            Log.d("PluginBridge", "::initPlugin initMethod = " + method);
            method.invoke(plugin, params);
            return true;
        } catch (Exception e) {
            Log.e("PluginBridge", "::initPlugin error. " + e);
        }
        return false;
    }

    public static void sendCallback(PluginBridge pluginBridge, PluginEntity requestEntity, int isLoaded, int errorCode) {
        if (requestEntity == null) {
            return;
        }
        String jsFunction = requestEntity.listener;
        String eventName = requestEntity.eventName;

        if ((jsFunction == null || jsFunction.isEmpty()) && (eventName == null || eventName.isEmpty())) {
            return;
        }

        try {
            JSONObject retJson = new JSONObject();
            if (isLoaded == 1) {
                // 插件下载完毕
                String className = requestEntity.className;
                String initMethod = requestEntity.initMethod;
                ClassLoader classLoader = requestEntity.dexClassLoader;
                Map<String, Object> initParams = pluginBridge.buildInitParams(requestEntity);
                if (pluginBridge.initPlugin(classLoader, className, initMethod, initParams)) {
                    requestEntity.status = 5;

                    retJson.put("status", isLoaded);
                } else {
                    requestEntity.status = -10;

                    retJson.put("status", 0);
                    retJson.put("error_code", -10);
                }
            } else {
                retJson.put("status", 0);
                retJson.put("error_code", errorCode);

                String uuid = pluginBridge.pluginInterface.getUUID();
                String errorMessage = "下载错误";
                switch (errorCode) {
                    case -12:
                        errorMessage = "版本校验错误";
                        break;
                    case -11:
                        errorMessage = "取消下载";
                        break;
                    case -10:
                        errorMessage = "初始化错误";
                        break;
                    case -9:
                        errorMessage = "加载错误";
                        break;
                    case -8:
                        errorMessage = "没有找到Dex文件";
                        break;
                    case -7:
                        errorMessage = "文件大小为零字节";
                        break;
                    case -6:
                        errorMessage = "解压错误";
                        break;
                    case -5:
                        errorMessage = "md5校验错误";
                        break;
                    case -4:
                    case -3:
                        break;
                    case -2:
                        errorMessage = "没有找到资源下载地址";
                        break;
                    case -1:
                        errorMessage = "请求参数错误";
                        break;
                    default:
                        errorMessage = "未知错误";
                        break;
                }

                StringBuilder loadResult = new StringBuilder();
                loadResult.append(PluginReporter.trackUrl());
                loadResult.append("&uuid=").append(uuid).append("&bi_verson").append(1);
                loadResult.append("&event=").append("ERROR");
                String reporter = "h5plugin";
                loadResult.append("&reporter=").append(reporter);
                loadResult.append("&err_name=").append("|");
                JSONObject infoJson = new JSONObject();
                infoJson.putOpt("packageName", requestEntity.packageName);
                infoJson.putOpt("versionCode", requestEntity.versionCode);
                infoJson.putOpt("referrer", pluginBridge.pluginInterface.getReferrer());
                infoJson.putOpt("errorCode", errorCode);
                String info = infoJson.toString();
                loadResult.append("&info=").append(info);

                PluginReporter.getInstance(pluginBridge.context, pluginBridge.pluginInterface).h5pluginError(reporter, errorMessage, infoJson.toString());
            }
            if (eventName != null && !eventName.isEmpty()) {
                JSONObject jsParamJson = new JSONObject();
                jsParamJson.put("type", 2);
                jsParamJson.put("param", retJson.toString());

                String jsParam = jsParamJson.toString();
                pluginBridge.pluginInterface.emitEvent(eventName, jsParam);
            } else {
                pluginBridge.pluginInterface.evaluateJsFunction(jsFunction, retJson.toString());
            }
        } catch (Exception e) {
            Log.e("PluginBridge", "Callback occurs error. " + e);
        }
    }

    /**
     * Clear all listeners for bridge.
     */
    public void clearListeners() {
        Set<String> keys = ((AbstractMap<String, PluginEntity>) entities).keySet();
        if (keys == null || keys.size() <= 0) {
            return;
        }
        for (String key : keys) {
            PluginEntity requestEntity = entities.get(key);
            if (requestEntity == null) {
                continue;
            }
            String packageName = requestEntity.packageName;
            List<PluginCallback> callbacks = requestEntity.callbacks;
            if (callbacks == null || callbacks.size() <= 0) {
                continue;
            }
            // iterate over a copy: the registered entity may share this list
            for (PluginCallback callback : new ArrayList<>(callbacks)) {
                // only this page's own: other pages waiting for the same plugin keep theirs
                if (!(callback instanceof BridgeCallback) || ((BridgeCallback) callback).getBridge() != this) {
                    continue;
                }
                PluginEntity pluginEntity = PluginManager.pluginEntities.get(packageName);
                if (pluginEntity != null) {
                    List<PluginCallback> registered = pluginEntity.callbacks;
                    if (registered != null && registered.size() > 0) {
                        pluginEntity.callbacks.remove(callback);
                    }
                    List<PluginCallback> remaining = pluginEntity.callbacks;
                    if (remaining != null && remaining.size() <= 0) {
                        pluginManager.removePlugin(packageName);
                    }
                }
            }
        }
    }

    public class BridgeCallback implements PluginCallback {

        public PluginBridge getBridge() {
            return PluginBridge.this;
        }

        @Override
        public void onPluginLoaded(String packageName, String version, DexClassLoader classLoader) {
            PluginEntity requestEntity = entities.get(packageName);
            if (requestEntity != null) {
                requestEntity.dexClassLoader = classLoader;
                sendCallback(PluginBridge.this, requestEntity, 1, 4);
            }
            entities.remove(packageName);
        }

        @Override
        public void onPluginFailed(String packageName, int errorCode) {
            PluginEntity requestEntity = entities.get(packageName);
            sendCallback(PluginBridge.this, requestEntity, 0, errorCode);
            entities.remove(packageName);
        }
    }

}
