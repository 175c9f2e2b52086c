/*
 * Holds the app-wide state that screens share: the storage root, the signed-in user's id, name and
 * department, the signing certificate, asset properties, the database, a stack of open activities
 * and the contact caches. Each value is loaded on its first getter call and kept in a field.
 * logout clears the stored data and nulls or empties these fields, so the next getter call loads
 * them again for the next user. Contact lookups go through a ContactController that several
 * getters create on first use.
 */
package com.tellafen.log;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.util.DES;
import com.tellafen.log.controller.ContactController;
import com.tellafen.log.db.DBException;
import com.tellafen.log.db.DatabaseHelper;
import com.tellafen.log.db.MessageDB;
import com.tellafen.log.db.ReplyDB;
import com.tellafen.log.exception.CertNotFoundException;
import com.tellafen.log.server.entity.Contact;
import com.tellafen.log.server.entity.Dept;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StorageUtil;
import com.tellafen.log.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

public class App extends Application
{
    /**
     * Key names for other classes to use; no method in this class reads them.
     */
    public static final String          BUG_REPORT      = "bug_report";
    public static final String          PROJECT_ID      = "project_id";
    public static final String          SERVER_BASE_URL = "server_base_url";
    public static final String          ONLINE_URL      = "online_url";

    /**
     * Filled by getRootPath and nulled by logout.
     */
    private String                      rootPath;
    /**
     * Found by getSignCert or given through setSignCert; logout drops it so the next getSignCert
     * searches again.
     */
    private Cert                        signCert;
    /**
     * Only stored and returned here; logout leaves this field and device unchanged.
     */
    private Cert                        encryptCert;
    private Device                      device;

    private String                      userID;
    private String                      fullName;
    private String                      deptName;

    /**
     * Replaced by a newly built manager each time getSignCert has to search for the certificate.
     */
    private ProviderManager             mProviderManager;
    private Properties                  props;
    /**
     * Created by the first pushActivity; the finish methods pop from it.
     */
    private Stack<BaseActivity>         activityStack;

    // 百度地图是否已初始化
    private boolean                     mapInited;

    private SQLiteDatabase              db;
    /**
     * Created on first use by getFullName, getDeptName and the contact getters, then reused.
     */
    private ContactController           controller;

    // 缓存通讯录，各个界面从缓存中取
    private List<Dept>                  allContacts;
    /**
     * Contact tree per type, filled by getAuthContacts; created once in onCreate and only cleared
     * afterwards.
     */
    private Map<Integer, List<Dept>>    authContactMap;
    /**
     * Joined contact-id string per type, filled by getAuthContactStr.
     */
    private Map<Integer, String>        authContactStrMap;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The crash handler instance is fetched first and only registered after both SDKs are
        // initialised.
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(getApplicationContext());
        JPushInterface.init(getApplicationContext());
        // 注册crashHandler
        crashHandler.init(getApplicationContext());

        // Both maps must exist before any contact getter runs, because those getters call get and
        // put on them without a null check.
        authContactMap = new HashMap<Integer, List<Dept>>();
        authContactStrMap = new HashMap<Integer, String>();
    }

    public String getRootPath()
    {
        if (rootPath == null) {
            rootPath = StorageUtil.getStorageFilePath(this);
        }
        return rootPath;
    }

    public String getUserID()
    {
        // When config has no userId the field stays null, so every later call reads config again.
        if (userID == null) {
            userID = ConfigUtil.getString(this, "config", "userId");
        }
        return userID;
    }

    /**
     * Lookup order is the cached field, then config, then the contact matching getUserID(). A name
     * found through the contact is written back to config.
     */
    public String getFullName()
    {
        if (fullName == null) {
            fullName = ConfigUtil.getString(this, "config", "fullName");
            if (fullName == null) {
                try {
                    if (controller == null) {
                        controller = ContactController.getInstance(this);
                    }
                    // Any failure here is only printed, including a missing contact or department,
                    // and the method then falls back to the fixed text.
                    Contact contact = controller.getContactById(getUserID());
                    fullName = contact.getUserName();
                    ConfigUtil.putString(this, "config", "fullName", fullName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The fallback text is returned without being stored in the field, so the next call
            // tries config and the contact lookup again.
            if (fullName == null) {
                return "我";
            }
        }
        return fullName;
    }

    public String getDeptName()
    {
        if (deptName == null) {
            deptName = ConfigUtil.getString(this, "config", "deptName");
            if (deptName == null) {
                try {
                    if (controller == null) {
                        controller = ContactController.getInstance(this);
                    }
                    // The department is looked up in the cached tree from getAllContacts, not by a
                    // separate query.
                    Dept dept = controller.getDeptByContactId(getAllContacts(), getUserID());
                    deptName = dept.getDepName();
                    ConfigUtil.putString(this, "config", "deptName", deptName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Same rule as getFullName: the fixed fallback is not cached.
            if (deptName == null) {
                return "系统管理员";
            }
        }
        return deptName;
    }

    /**
     * Searches the provider manager's sign certificates for the first one whose subject GIVENNAME
     * item 0 equals the certCN stored in config. Before returning it, the method logs in to its
     * device with the stored password, after DES-decrypting it, if the device is not logged in.
     * Any failure is printed and then rethrown unchanged to the caller.
     */
    public Cert getSignCert() throws Exception
    {
        try {
            if (signCert == null) {
                String certCN = ConfigUtil.getString(this, "config", "certCN");
                mProviderManager = getProviderManager();
                int certCount = mProviderManager.getSignCertCount();
                for (int i = 0; i < certCount; i++) {
                    Cert cert = mProviderManager.getSignCert(i);
                    if (certCN.equals(cert.getSubjectDN().getItem("GIVENNAME", 0))) {
                        signCert = cert;
                        break;
                    }
                }
            }

            if (signCert == null) {
                throw new CertNotFoundException("未找到登录的数字证书。若您近期取出过SD卡，则请将SD卡插回并重新登录；若您近期清理过手机上的文件，请联系管理员进行解绑操作，并重新申请证书。");
            }
            // This login check runs on every call, even when the certificate came from the cache
            // or setSignCert.
            if (!signCert.getContainer().getDevice().isLogined()) {
                String cert_pwd = ConfigUtil.getString(this, "config", "cert_pwd");
                String password = DES.decrypt(cert_pwd);
                signCert.getContainer().getDevice().login(password);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return signCert;
    }

    public void setSignCert(Cert cert)
    {
        this.signCert = cert;
    }

    /**
     * Builds the manager from the crypto.xml asset. Providers are added before initialize, then
     * reset runs and the context is set, and only after that is the manager returned.
     */
    protected ProviderManager getProviderManager() throws CryptoException, IOException
    {
        ProviderManager manager = ProviderManager.Factory.getInstance(this);
        CryptoConfig cryptoConfig = CryptoConfigFactory.getInstance(this).create(this, getAssets().open("crypto.xml"));
        List<Provider> providers = cryptoConfig.createProviders();
        for (int i = 0; i < providers.size(); i++)
            manager.addProvider(providers.get(i));
        manager.initialize();
        manager.reset();
        manager.setContext(this);
        return manager;
    }

    /**
     * Loads the properties asset once, under the instance lock. If loading fails, props stays as
     * an empty Properties object, so each key returns null until logout nulls props and the next
     * call loads again.
     */
    public synchronized String getProperty(String key)
    {
        if (props == null) {
            try {
                props = new Properties();
                InputStream in = getResources().getAssets().open("kuaiban365.properties");
                props.load(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return props.getProperty(key);
    }

    public SQLiteDatabase getDataBase()
    {
        if (db == null) {
            // logout closes the helper's database and nulls this field, so this call opens it
            // again.
            db = DatabaseHelper.getDatabase(this);
        }
        return db;
    }

    public void pushActivity(BaseActivity activity)
    {
        if (activityStack == null) {
            activityStack = new Stack<BaseActivity>();
        }
        activityStack.push(activity);
    }

    /**
     * Pops the top activity and finishes it.
     */
    public void finishActivity()
    {
        BaseActivity activity = activityStack.pop();
        activity.finish();
    }

    public void finishAllActivity()
    {
        // The size is read once because each finishActivity call shrinks the stack. With 3 entries
        // the loop pops 3 times; comparing against a live size would stop after 2 (i=2, size 1).
        int size = activityStack.size();
        for (int i = 0; i < size; i++) {
            finishActivity();
        }
    }

    public boolean isMapInited()
    {
        return mapInited;
    }

    public void setMapInited(boolean mapInited)
    {
        this.mapInited = mapInited;
    }

    /**
     * Fetched from the controller once and then shared by every caller until logout.
     */
    public List<Dept> getAllContacts() throws Exception
    {
        if (controller == null) {
            controller = ContactController.getInstance(this);
        }
        if (allContacts == null) {
            allContacts = controller.getAllContacts();
        }
        return allContacts;
    }

    public List<Dept> getAuthContacts(int type) throws Exception
    {
        if (controller == null) {
            controller = ContactController.getInstance(this);
        }
        // A null result is fetched again on the next call, since get returns null for it either
        // way.
        List<Dept> result = authContactMap.get(type);
        if (result == null) {
            result = controller.getContactsByType(type);
            authContactMap.put(type, result);
        }
        return result;
    }

    public String getAuthContactStr(int type) throws Exception
    {
        if (controller == null) {
            controller = ContactController.getInstance(this);
        }
        String result = authContactStrMap.get(type);
        if (result == null) {
            // Example: contacts with ids a and b become the string StringUtil.getListString builds
            // from [a, b], and that string is cached for this type.
            List<Dept> authContacts = getAuthContacts(type);
            List<String> list = ContactController.getAllContactIds(authContacts);
            result = StringUtil.getListString(list);
            authContactStrMap.put(type, result);
        }
        return result;
    }

    /**
     * Clears config, the message and reply tables and the stored contact JSON, then the in-memory
     * user state. A database failure shows a toast, but the in-memory reset and the broadcasts
     * still run. The database is closed, so the next getDataBase() opens the next user's file.
     */
    public void logout()
    {
        // 删除所有的ConfigUtil缓存
        ConfigUtil.clearConfig(this, "config");
        // 需要清空数据库的信息包括：
        // 1.消息数据库
        // 2.回复数据库
        // 3.通讯录缓存
        try {
            // getDataBase opens the database again if an earlier logout closed it.
            MessageDB.clearTable(getDataBase());
            ReplyDB.clearTable(getDataBase());
            ContactController.getInstance(this).clearContactsJson();
        } catch (DBException e) {
            Toast.makeText(this, "清空缓存失败！", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed before db is nulled, so getDataBase cannot return a closed handle.
        DatabaseHelper.closeDatabase();
        db = null;
        userID = null;
        rootPath = null;
        signCert = null;
        props = null;
        fullName = null;
        deptName = null;

        allContacts = null;
        // The maps are emptied, not replaced, because onCreate is the only place that creates
        // them.
        authContactMap.clear();
        authContactStrMap.clear();

        // 发送定位和通知两个广播
        sendBroadcast(new Intent("com.tellafen.log.locate"));
        sendBroadcast(new Intent("com.tellafen.log.notify"));
    }

    public Cert getEncryptCert()
    {
        return encryptCert;
    }

    public void setEncryptCert(Cert encryptCert)
    {
        this.encryptCert = encryptCert;
    }

    public Device getDevice()
    {
        return device;
    }

    public void setDevice(Device device)
    {
        this.device = device;
    }
}
