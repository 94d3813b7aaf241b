/*
 * Stand-in for the data protection server, a host that this project cannot have: an Apache XML-RPC
 * WebServer on 127.0.0.1 serving IDataProtectionService.getDPClientConfig for the modules named on
 * its command line. Each module gets RSA key pairs generated here, private keys included, since for
 * these modules decryption ends at the client.
 */
package dpserver;

import com.galtenex.am.dp.api.LiteDPClientConfig;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig;
import com.galtenex.am.xmlrpc.clientcore.DPClientConfig.KeyMetaData;
import com.galtenex.am.xmlrpc.clientcore.DPUnidirClientConfig;
import com.galtenex.am.xmlrpc.clientcore.IDataProtectionService;
import com.galtenex.encryption.CryptoUtil;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONObject;

public class DataProtectionServer implements IDataProtectionService {

    private static final String USAGE = "usage: DataProtectionServer PORT [--rotate SECONDS] [--refresh MINUTES]"
            + " MODULE[:INTEGRITY_ALGO[:SYMMETRIC_ALGO:KEY_LENGTH]]...";

    private static final int KEYS_PER_MODULE = 2;

    private static class Module {
        String integrityAlgo = "SHA-256";
        String symmetricAlgo;
        int symmetricKeyLength;
        final List<KeyMetaData> keys = new ArrayList<KeyMetaData>();
        long version = 1;
    }

    private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
    private final int refreshMinutes;
    private WebServer webServer;

    /** Each module spec is MODULE[:INTEGRITY_ALGO[:SYMMETRIC_ALGO:KEY_LENGTH]], e.g. "files:HmacSHA256:AES:128". */
    public DataProtectionServer(int refreshMinutes, String... moduleSpecs) {
        this.refreshMinutes = refreshMinutes;
        for (String spec : moduleSpecs) {
            String[] parts = spec.split(":");
            Module module = new Module();
            if (parts.length > 1) {
                module.integrityAlgo = parts[1];
            }
            if (parts.length > 3) {
                module.symmetricAlgo = parts[2];
                module.symmetricKeyLength = Integer.parseInt(parts[3]);
            }
            for (int i = 1; i <= KEYS_PER_MODULE; i++) {
                module.keys.add(newKey(i));
            }
            modules.put(parts[0], module);
        }
    }

    private static KeyMetaData newKey(int index) {
        KeyPair pair = CryptoUtil.generateKeyPair("RSA", 2048, "SHA1PRNG", null);
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
        KeyMetaData key = new KeyMetaData();
        key.setIndex(index);
        key.setPublicKey(hex(publicKey.getModulus()) + "," + hex(publicKey.getPublicExponent()));
        key.setPrivateKey(hex(privateKey.getModulus()) + "," + hex(privateKey.getPrivateExponent()));
        key.setExpiryTime(Long.MAX_VALUE);
        return key;
    }

    private static String hex(BigInteger value) {
        return value.toString(16).toUpperCase();
    }

    /** Starts serving on 127.0.0.1 and returns the port (a free one when port is 0). */
    public int start(int port) throws Exception {
        webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        XmlRpcServer server = webServer.getXmlRpcServer();
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(handlerClass -> request -> this);
        mapping.addHandler(IDataProtectionService.class.getName(), IDataProtectionService.class);
        server.setHandlerMapping(mapping);
        ((XmlRpcServerConfigImpl) server.getConfig()).setEnabledForExtensions(true);
        webServer.start();
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    /** Every module gains a key with the next index, made active, and its version goes up. */
    public synchronized void rotate() {
        for (Module module : modules.values()) {
            module.keys.add(newKey(module.keys.get(module.keys.size() - 1).getIndex() + 1));
            module.version++;
        }
    }

    @Override
    public synchronized DPClientConfig getDPClientConfig(String tenant, String moduleId, long currentVersion,
            Map<String, Object> options) {
        Module module = modules.get(moduleId);
        if (module == null) {
            return null;
        }

        DPUnidirClientConfig config = new DPUnidirClientConfig();
        JSONObject browserParams = new JSONObject();
        config.setIntegrityCheck(true);
        config.setIntegrityCheckAlgo(module.integrityAlgo);
        browserParams.put(LiteDPClientConfig.CIPHER_PARAM_HASH, true);
        browserParams.put(LiteDPClientConfig.CIPHER_PARAM_HASH_ALGO, module.integrityAlgo);
        config.setSymmetricCipher(module.symmetricAlgo != null);
        browserParams.put(LiteDPClientConfig.CIPHER_PARAM_SYMMETRIC, module.symmetricAlgo != null);
        if (module.symmetricAlgo != null) {
            config.setSymmetricAlgo(module.symmetricAlgo);
            config.setSymmetricKeyLength(module.symmetricKeyLength);
            browserParams.put(LiteDPClientConfig.CIPHER_PARAM_SYMMETRIC_ALGO, module.symmetricAlgo);
            browserParams.put(LiteDPClientConfig.CIPHER_PARAM_SYMMETRIC_KeyLength, module.symmetricKeyLength);
        }
        config.setBrowserCipherParams(browserParams.toString());
        config.setRandomNumberLength(20);

        Integer[] activeIndexes = new Integer[module.keys.size()];
        for (int i = 0; i < activeIndexes.length; i++) {
            activeIndexes[i] = module.keys.get(i).getIndex();
        }
        config.setAsymKeys(module.keys.toArray(new KeyMetaData[0]));
        config.setActiveKeyIndexes(activeIndexes);
        config.setModuleVersion(module.version);
        config.setConfigRefreshIntervalInMinutes(refreshMinutes);
        return config;
    }

    public static void main(String[] args) throws Exception {
        int rotateSeconds = 0;
        int refreshMinutes = 5;
        List<String> moduleSpecs = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--rotate")) {
                rotateSeconds = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--refresh")) {
                refreshMinutes = Integer.parseInt(args[++i]);
            } else {
                moduleSpecs.add(args[i]);
            }
        }
        if (moduleSpecs.isEmpty()) {
            System.err.println(USAGE);
            System.exit(2);
        }

        final DataProtectionServer server = new DataProtectionServer(refreshMinutes, moduleSpecs.toArray(new String[0]));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Data protection server stand-in at http://127.0.0.1:" + port + "/ with modules " + moduleSpecs);

        if (rotateSeconds > 0) {
            new Timer("rotate-keys").schedule(new TimerTask() {
                @Override
                public void run() {
                    server.rotate();
                    System.out.println("Rotated a new key into every module");
                }
            }, rotateSeconds * 1000L, rotateSeconds * 1000L);
        }
    }
}
