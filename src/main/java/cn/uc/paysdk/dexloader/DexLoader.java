/*
 * Copies a configuration file and a set of jar packages from the app's assets into private
 * storage, loads each jar with its own DexClassLoader and gets an IDispatcher from each entry
 * class's static getInstance method. createDispatchers drives the sequence: initialize sets the
 * paths, prepareResources decides whether files must be copied again and parses entry.xml, then
 * the jars are loaded in configuration order, commands are mapped to dispatchers and every
 * dispatcher is registered with the command map. The shared instance holds the maps and the loaded
 * flag that the lookup methods read. A failed load clears the copied files and is retried once per
 * instance.
 */
package cn.uc.paysdk.dexloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.security.StreamUtil;
import cn.uc.paysdk.common.utils.VersionUtil;
import cn.uc.paysdk.release.ReleaseState;
import cn.uc.paysdk.util.OdexValidator;
import cn.uc.paysdk.util.SdkLog;
import cn.uc.paysdk.util.StorageUtil;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.log.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Callers get the shared instance through getInstance and must set CommonVars.context first,
 * because the constructor's initialize call reads it to build every path.
 */
public class DexLoader {
    /**
     * Log TAG
     */
    private static final String LOG_TAG = "DexLoader";
    /**
     * 配置文件名
     */
    private static final String ENTRY_XML_NAME = "entry.xml";
    /**
     * entry.xml配置文件释放空间要求
     */
    private static final int REQUIRED_XML_SPACE_MB = 1;
    /**
     * These names combine into files/UCPaySDK/jars for the copied jars and entry.xml,
     * files/UCPaySDK/jars/odex for optimized output, and UCPaySDK/jars/ as the asset prefix.
     */
    private static final String ODEX_DIR_NAME = "odex";
    private static final String JARS_DIR_NAME = "jars";
    private static final String APK_DIR_NAME = "apk";
    private static final String SDK_DIR_NAME = "UCPaySDK";

    /**
     * Created lazily under the class lock; destroyInstance drops it, so the next getInstance
     * builds a fresh instance whose reloadCount starts again at zero.
     */
    private static DexLoader instance = null;

    /**
     * SDK-UI运行环境Context
     */
    private Context context = null;
    /**
     * 配置文件kv(cmd,jar) jar源信息
     */
    private HashMap<Commands, String> commandEntryNames = null;
    /**
     * Maps each core name to its jar entry in the order entry.xml lists them; that order sets the
     * parent chain of the class loaders built in createDispatchers.
     */
    private LinkedHashMap<String, EntryXmlParser.JarEntry> jarEntries = null;
    /**
     * 核心包名,核心包对象(jarEntries对应)
     */
    private HashMap<String, IDispatcher> dispatchersByName = null;
    /**
     * 指令,核心包对象(commandEntryNames对应)
     */
    private HashMap<Commands, IDispatcher> dispatchersByCommand = null;
    /**
     * 加载失败后重新释放资源并重试的次数，最多重试1次。
     */
    private int reloadCount = 0;
    /**
     * 释放Jar要求内存空间
     */
    private int requiredJarSpaceMb = 2;

    /**
     * 是否已经加载
     */
    private boolean loaded = false;

    /**
     * Taken from the application context in initialize and used to open every asset that is
     * copied.
     */
    private AssetManager assetManager = null;
    private String assetDirPrefix;
    private String odexDirPath;
    private String jarDirPath;
    /**
     * Built from jarDirPath by initEntryXmlPath, so initJarDir must run before it.
     */
    private String entryXmlPath;

    /**
     * 资源是否已全部重新释放的标记
     */
    private boolean resourcesReset = false;

    private DexLoader() {
        reloadCount = 0;

        // If CommonVars.context is still null here the paths stay unset; createDispatchers calls
        // initialize again before it uses them.
        initialize();
    }

    public static synchronized DexLoader getInstance() {
        if (instance == null) {
            instance = new DexLoader();
        }
        return instance;
    }

    /**
     * 删除已释放的资源文件,包括: jar包资源, odex验证文件
     *
     * @param actionByUser 未使用
     */
    private void clearCachedFiles(boolean actionByUser) {
        SdkLog.debug("clearRexData", "资源需要重置");
        // Clearing the release mark first makes initJarDir take its empty-mark branch; both
        // branches yield the same files/UCPaySDK/jars path.
        ReleaseState.setReleaseMark("");
        initJarDir();
        initEntryXmlPath();

        // 删除jar资源文件
        File sdkJarDir = new File(jarDirPath);
        if (sdkJarDir != null) {
            if (sdkJarDir.exists()) {
                File[] jarDirFiles = sdkJarDir.listFiles();
                if (jarDirFiles != null) {
                    // Only plain files are deleted, so the odex subdirectory inside the jar
                    // directory survives this loop and is emptied by the next one; entry.xml also
                    // lives here, so after this isResourceReleaseNeeded reports true.
                    for (File file : jarDirFiles) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            } else {
                // A missing directory is created so the copy steps that follow can write into it.
                sdkJarDir.mkdirs();
            }
        }

        // 删除odex验证文件
        File odexDir = new File(odexDirPath);
        if (odexDir != null) {
            if (odexDir.exists()) {
                File[] odexDirFiles = odexDir.listFiles();
                if (odexDirFiles != null) {
                    for (File file : odexDirFiles) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            } else {
                odexDir.mkdirs();
            }
        }

        // Passed to OdexValidator.validate in createDispatchers; nothing in this class sets it
        // back to false.
        resourcesReset = true;
    }

    /**
     * Resets the maps and loaded flag of the current instance but leaves the copied files on disk,
     * so a later instance can reuse them without copying again.
     */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.resetState();
        }
        instance = null;
    }

    /**
     * 设置jar包释放目录
     */
    private void initJarDir() {
        if (TextUtils.isEmpty(ReleaseState.getReleaseMark())) {
            jarDirPath = context.getFilesDir().getAbsolutePath() + File.separator + SDK_DIR_NAME + File.separator + JARS_DIR_NAME;
            SdkLog.debug("setJarPath", "使用目录jar->" + jarDirPath);
        } else {
            jarDirPath = context.getFilesDir().getAbsolutePath() + File.separator + SDK_DIR_NAME + File.separator + JARS_DIR_NAME;
            SdkLog.debug("setJarPath", "使用资源目录jar->" + jarDirPath);
        }
    }

    private boolean parseEntryXml() throws IOException, XmlPullParserException {
        EntryXmlParser entryXmlParser = new EntryXmlParser();
        // Any read or parse failure propagates to createDispatchers; when nothing is thrown this
        // returns true and both configuration maps are replaced.
        entryXmlParser.parse(entryXmlPath);

        this.commandEntryNames = entryXmlParser.getCommandEntries();
        this.jarEntries = entryXmlParser.getEntries();

        // The minspace attribute of the project tag, or 2 MB when it is absent, is the amount
        // extractJars checks free space against.
        requiredJarSpaceMb = entryXmlParser.getMinSpace();
        return true;
    }

    /**
     * 判断是否需要重新释放资源
     */
    private boolean isResourceReleaseNeeded() {
        boolean release = false;
        File file = new File(entryXmlPath);
        //如果未发现配置文件或者文件大小为０
        if (!file.exists() || file.length() == 0) {
            // A missing or zero-length entry.xml always forces copying; the release mark only
            // decides which message is logged.
            release = true;
            //判断是否先前进行过资源释放
            if (TextUtils.isEmpty(ReleaseState.getReleaseMark())) {
                SdkLog.debug("needResetUI", "没有进行过资源释放");
            } else {
                SdkLog.error("needResetUI", "已释放的资源文件中缺少entry.xml文件");
            }
        } else {
            try {
                // 当前本地配置版本比较
                EntryXmlParser entryXmlParser = new EntryXmlParser();
                entryXmlParser.parse(entryXmlPath);
                String existXmlVersion = entryXmlParser.getVersion();
                // Copying is forced only when versionCompare returns a negative value for the
                // stored ve attribute against this built-in version; otherwise the existing files
                // are kept.
                String dexloaderVersion = "7.0.1.0";

                SdkLog.debug("needResetUI", "xml_ver:" + existXmlVersion + " dexloader_ver:" + dexloaderVersion + " ");
                if (VersionUtil.versionCompare(existXmlVersion, dexloaderVersion) < 0) {
                    release = true;
                }
            } catch (XmlPullParserException e) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                SdkLog.error("needResetUI", "entry.xml文件XML解析错误!");
            } catch (Throwable e) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                SdkLog.error("needResetUI", "entry.xml文件XML读取错误!");
            }
        }
        return release;
    }

    /**
     * 释放xml配置文件，返回false的情况：
     * 1、空间不足
     * 2、读取或写入文件发生错误
     */
    private boolean extractEntryXml() {
        SdkLog.debug("releaseXml", "==releaseXML==");
        boolean isSuccess = true;
        // Needs at least 1 MB free as reported by StorageUtil; otherwise nothing is written and
        // false is returned.
        if (StorageUtil.hasEnoughSpace(CommonVars.context, REQUIRED_XML_SPACE_MB)) {
            byte[] buf = new byte[1024];
            InputStream input = null;
            FileOutputStream output = null;

            try {
                // The asset UCPaySDK/jars/entry.xml is copied unchanged; decoding happens later in
                // EntryXmlParser.
                input = assetManager.open(assetDirPrefix + ENTRY_XML_NAME);
                File destinationFile = new File(entryXmlPath);
                // createNewFile does nothing when the file exists, and FileOutputStream then
                // truncates it, so an old copy is overwritten.
                destinationFile.createNewFile();
                output = new FileOutputStream(destinationFile);

                int readCount = 0;
                // read returns -1 at end of stream, which ends the loop; each chunk is up to 1024
                // bytes.
                while ((readCount = input.read(buf)) > 0) {
                    output.write(buf, 0, readCount);
                }

                input.close();
                output.close();
            } catch (IOException e) {
                isSuccess = false;
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                SdkLog.error("releaseXml", "读取entry.xml配置文件失败!");
            } catch (RuntimeException e) {
                isSuccess = false;
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                e.printStackTrace();
            } finally {
                // Closing again in finally releases the streams on the error paths as well; the
                // explicit closes above cover the normal path.
                StreamUtil.close(input);
                StreamUtil.close(output);
            }
        } else {
            isSuccess = false;
            Logger.markError("init", "init.module_no_space", CommonVars.GAME_ID);
            SdkLog.warn("releaseXml", "内存不足，释放xml配置文件失败!");
        }

        return isSuccess;
    }

    private void initEntryXmlPath() {
        this.entryXmlPath = jarDirPath + File.separator + ENTRY_XML_NAME;
    }

    /**
     * 准备资源.
     *
     * @return 释放成功返回true, 释放失败false.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private boolean prepareResources() throws IOException, XmlPullParserException {
        boolean prepared = false;
        initEntryXmlPath();

        // Each step runs only if the one before succeeded; a false result from any of them makes
        // createDispatchers return null without a retry, while an exception leads to a retry.
        if (isResourceReleaseNeeded()) {
            clearCachedFiles(false);
            // 释放xml配置文件
            if (extractEntryXml()) {
                // 解析xml配置文件
                if (parseEntryXml()) {
                    // 释放Jar
                    prepared = extractJars();
                }
            }
        } else {
            // The files already on disk are reused and only entry.xml is parsed; a jar missing
            // from disk then shows up as a class loading failure in createDispatchers.
            prepared = parseEntryXml();
        }

        return prepared;
    }

    /**
     * 释放Jar包到目录下
     */
    private boolean extractJars() {
        boolean isReleased = false;
        SdkLog.debug("releaseJar", "==releaseJar==");
        // Free space is checked once against requiredJarSpaceMb for all jars together, not per
        // jar.
        if (StorageUtil.hasEnoughSpace(CommonVars.context, requiredJarSpaceMb)) {
            isReleased = true;
            // Jars are copied in configuration order, each from UCPaySDK/jars/<jarName> in the
            // assets to the jar directory under the same name.
            for (String coreName : jarEntries.keySet()) {
                EntryXmlParser.JarEntry entry = jarEntries.get(coreName);
                String entryJar = entry.jarName;
                byte[] buf = new byte[1024];
                InputStream input = null;
                FileOutputStream output = null;

                try {

                    String assetPathJar = assetDirPrefix + entryJar;

                    input = assetManager.open(assetPathJar);

                    File destinationFile = new File(jarDirPath + File.separator + entryJar);
                    destinationFile.createNewFile();
                    output = new FileOutputStream(destinationFile);

                    int readCount = 0;
                    while ((readCount = input.read(buf)) > 0) {
                        output.write(buf, 0, readCount);
                    }

                    input.close();
                    output.close();
                } catch (IOException e) {
                    Logger.markError("init", "init.module_file_no_exist", CommonVars.GAME_ID);
                    isReleased = false;
                    SdkLog.error("releaseJar", "找不到对应的Jar包,释放失败");
                    // The first jar that fails stops the loop and fails the whole step; jars
                    // copied before it stay on disk.
                    break;
                } catch (RuntimeException e) {
                    Logger.markError("init", "init.module_release_failed", CommonVars.GAME_ID);
                    isReleased = false;
                    e.printStackTrace();
                    break;
                } finally {
                    StreamUtil.close(input);
                    StreamUtil.close(output);
                }
            }
        } else {
            Logger.markError("init", "init.module_no_space", CommonVars.GAME_ID);
            SdkLog.warn("releaseJar", String.format("内存不足%dm，释放jar失败", requiredJarSpaceMb));
        }
        return isReleased;
    }

    /**
     * 资源出错后的重复加载代码<br>
     * 只允许重试一次
     */
    private Map<Commands, IDispatcher> retryCreate() {
        // State and files are cleared before the limit check, so even when no retry is left the
        // next createDispatchers call starts with a fresh copy.
        resetState();
        clearCachedFiles(false);

        // reloadCount is only set to zero in the constructor, so one instance retries once in
        // total: if the first load fails and its retry fails too, a later failing call gets no
        // retry.
        if (reloadCount < 1) {
            reloadCount++;

            return createDispatchers();
        } else {
            SdkLog.errorWithCode("reCreate", 5025,
                    String.format("达到最大动态加载重试次数：%s,异常停止", 1));
            return null;
        }
    }


    /**
     * 重置状态为createDispatchers方法执行之前<br>
     * 会清理内部字段为null并不重新release资源
     */
    private void resetState() {
        // The maps are cleared in place, so a map a caller already got from createDispatchers, and
        // the one passed to each dispatcher's register, is emptied as well.
        loaded = false;

        if (dispatchersByName != null) {
            dispatchersByName.clear();
            dispatchersByName = null;
        }
        if (dispatchersByCommand != null) {
            dispatchersByCommand.clear();
            dispatchersByCommand = null;
        }

        SdkLog.debug(LOG_TAG, "重置Dexloader(重置内部变量而不重新release jar包)!");
    }

    /**
     * 获得对应的dispatcher.
     *
     * @param command
     * @return 没有对应的dispatcher返回null.
     */
    public IDispatcher getDispatcher(Commands command) {
        IDispatcher result = null;

        // Returns null until a load has finished, and for any command that entry.xml's jarApi tags
        // do not map.
        if (loaded && dispatchersByCommand != null && dispatchersByCommand.containsKey(command)) {
            result = dispatchersByCommand.get(command);
        }

        return result;
    }

    public IDispatcher getDispatcherByName(String coreName) {
        IDispatcher result = null;

        // Checks jarEntries but reads dispatchersByName; after a successful load every jarEntries
        // key has a dispatcher there, so both agree.
        if (loaded && jarEntries != null && jarEntries.containsKey(coreName)) {
            result = dispatchersByName.get(coreName);
        }

        return result;
    }

    /**
     * 创建以parent为父加载器的DexClassLoader
     *
     * @return DexClassLoader
     */
    public ClassLoader createClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parent) {
        // createDispatchers passes the odex directory as optimizedDirectory and later looks there
        // for a non-empty <name>.dex file to validate.
        return new DexClassLoader(dexPath, optimizedDirectory, libraryPath, parent);
    }

    /**
     * 初始化Dexloader的工作<br>
     * 根据CommonVars.context初始化资源路径, context为空时返回false
     */
    public boolean initialize() {
        boolean initialized = false;

        // Stores the application context from CommonVars.context rather than the given context
        // itself, then derives the asset manager and all fixed paths from it.
        if (CommonVars.context != null) {
            context = CommonVars.context.getApplicationContext();
            assetManager = context.getAssets();
            // Created here so the class loaders have an existing output directory on the first
            // load.
            odexDirPath = context.getFilesDir() + File.separator + SDK_DIR_NAME + File.separator + JARS_DIR_NAME + File.separator + ODEX_DIR_NAME;
            File odexDir = new File(odexDirPath);
            if (!odexDir.exists()) {
                odexDir.mkdirs();
            }
            // Asset paths are relative to the assets root, for example UCPaySDK/jars/entry.xml.
            assetDirPrefix = SDK_DIR_NAME + File.separator + JARS_DIR_NAME + File.separator;
            initialized = true;
            SdkLog.debug(LOG_TAG, "init");
        } else {
            SdkLog.debug(LOG_TAG, "noinit");
        }

        return initialized;
    }

    /**
     * 获取动态库中的对外方法类(入口类)实例，创建各个命令对应的Dispatcher，存放在Map中。
     *
     * @return 入口方法Map,key为dispatcher命令,value为IDispatcher接口实例; 失败时返回null
     */
    @SuppressLint("NewApi")
    public Map<Commands, IDispatcher> createDispatchers() {
        SdkLog.debug("creator", "==creator==");
        ClassLoader loader = null;

        // A finished load is returned as it is; nothing is read again until resetState or
        // destroyInstance clears the loaded flag.
        if (loaded && dispatchersByCommand != null) {
            SdkLog.debug("creator", "jar包已经加载成功");
            return dispatchersByCommand;
        }
        // 如果初始化Dexloader不成功
        if (!initialize()) {
            SdkLog.warn(LOG_TAG, "DexLoader初始化失败");
            return null;
        }
        SdkLog.debug(LOG_TAG, "DexLoader初始化成功");
        // 清空之前已加载的
        resetState();

        // Created before preparation, filled at step 2 and handed to every dispatcher at step 3
        // before it is returned.
        dispatchersByCommand = new HashMap<Commands, IDispatcher>();

        initJarDir();
        try {
            if (prepareResources()) { // 准备资源(释放配置文件和核心包jar资源)
                dispatchersByName = new HashMap<String, IDispatcher>();
                // 1.创建核心包ClassLoader, 以上一个ClassLoader为父加载器
                for (String coreName : jarEntries.keySet()) {
                    EntryXmlParser.JarEntry entry = jarEntries.get(coreName);
                    String entryClass = entry.entryClassName;
                    String entryJar = entry.jarName;
                    // Example: entryJar core.jar gives optimized name core.dex and apk name
                    // core.apk; a jar named core.apk gives core.dex and keeps core.apk.
                    String optimizedName = entryJar.replace(".jar", ".dex").replace(".apk", ".dex");
                    String apkName = entryJar.replace(".jar", ".apk");
                    SdkLog.debug("creator", "entryClass:" + entryClass + " entryjar:" + entryJar + " coreName:" + coreName + " ");
                    // The first loader's parent is the app's class loader and each later one's
                    // parent is the previous jar's loader, so a later jar can see classes of
                    // earlier jars but not the other way round.
                    loader = this.createClassLoader(jarDirPath + File.separator + entryJar, odexDirPath, null, loader == null ? context.getClassLoader() : loader);
                    Class<?> entryClazz = loader.loadClass(entryClass);
                    // 核心包校验
                    String odexPath = odexDirPath + File.separator + optimizedName;
                    // A missing or empty odex file has length 0 and skips validation; a failed
                    // validation aborts the whole load and goes straight to retryCreate.
                    if (new File(odexPath).length() > 0) {
                        if (!OdexValidator.validate(odexPath, coreName, resourcesReset)) {
                            Logger.markError("init", "init.module_md5_error", CommonVars.GAME_ID);
                            SdkLog.error("creator", "validate odex maybe modify or load occur error!");
                            return retryCreate();
                        }
                    }
                    // 记录sdk的实现apk路径
                    String apkPath = jarDirPath + File.separator + apkName;
                    // Written for each jar, so after the loop the recorded path is the one built
                    // from the last entry.
                    ReleaseState.setApkPath(apkPath);
                    // 获得实例
                    IDispatcher dispatcher = (IDispatcher) entryClazz.getMethod("getInstance").invoke(null);
                    // 放入
                    dispatchersByName.put(coreName, dispatcher);
                }

                // 2.取入口方法对象, 并分配给各个Command
                for (Commands command : commandEntryNames.keySet()) {
                    String coreName = commandEntryNames.get(command);
                    // A jarApi tag naming a core without an entry tag throws
                    // ClassNotFoundException, which leads to a retry; a core whose getInstance
                    // returned null is left out of the map without an error.
                    if (dispatchersByName.containsKey(coreName)) {
                        IDispatcher dispatcher = dispatchersByName.get(coreName);
                        if (dispatcher != null) {
                            dispatchersByCommand.put(command, dispatcher);
                        }
                    } else {
                        throw new ClassNotFoundException();
                    }
                }

                // 3.register
                for (String coreName : dispatchersByName.keySet()) {
                    IDispatcher dispatcher = dispatchersByName.get(coreName);
                    String version = "7.0.1.0";
                    // Every dispatcher gets the same shared command map, so it can reach commands
                    // served by other jars; the order follows HashMap iteration, which is
                    // unspecified, not the entry.xml order.
                    dispatcher.register(context, version, SdkListener.getSdkListener(), dispatchersByCommand);
                }

                // Set only after every jar is loaded and registered; any exception before this
                // leaves loaded false.
                loaded = true;
                return dispatchersByCommand;
            }
            // Reached when preparation returned false, for example for lack of space; this path
            // returns null without a retry.
            return null;
        } catch (ClassNotFoundException e) {
            Logger.markError("init", "init.module_not_find_entry", CommonVars.GAME_ID);
            SdkLog.errorWithCode("creator", 5021, "找不到对应jar包入口类");
        } catch (IllegalAccessException e) {
            Logger.markError("init", "init.module_instance_failure", CommonVars.GAME_ID);
            SdkLog.errorWithCode("creator", 5022, "创建jar入口类实例失败");
        } catch (IOException e) {
            Logger.markError("init", "init.module_file_no_exist", CommonVars.GAME_ID);
            SdkLog.errorWithCode("creator", 5022, e.getMessage());
        } catch (XmlPullParserException e) {
            Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
            SdkLog.errorWithCode("creator", 5022, e.getMessage());
        } catch (InvocationTargetException e) {
            SdkLog.errorWithCode("creator", 5023,
                    "入口类实例化错误,配置文件错误?");
        } catch (NoSuchMethodException e) {
            Logger.markError("init", "init.module_not_find_entry", CommonVars.GAME_ID);
            SdkLog.errorWithCode("creator", 5024, "找不到入口实例方法 getInstance()");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Every caught failure ends here, so a failed attempt leads to at most one more full
        // attempt with freshly copied files.
        loaded = false;
        return retryCreate();
    }

}
