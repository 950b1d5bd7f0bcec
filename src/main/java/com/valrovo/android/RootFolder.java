/*
 * Answers getRootFolders with the app's external storage folders that can be read and written, as
 * name/path pairs. Below KitKat it finds storage roots by reading /proc/mounts and
 * /system/etc/vold.fstab and uses a Valrovo subfolder of each root. From KitKat on it uses the
 * app's external files directories. Each folder is registered with the Cordova file plugin as a
 * LocalFilesystem named by its safeName, once per plugin instance unless the caller asks to
 * register again.
 */
package com.valrovo.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.file.FileUtils;
import org.apache.cordova.file.LocalFilesystem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootFolder extends CordovaPlugin {

	private CordovaWebView webView;
	private CordovaInterface cordova;
    /**
     * Set after the first registration and never reset, so later calls skip registration unless
     * their first argument is true.
     */
    private Boolean registered = false;
	
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    	super.initialize(cordova, webView);
    	
    	this.cordova = cordova;
    	this.webView = webView;
    }
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getRootFolders")) {
        	// The optional first argument forces registration again even after a previous call.
        	boolean unregisterFirst = false;
        	
        	if (args.length() > 0) {
        		unregisterFirst = args.getBoolean(0);
        	}
            
            ArrayList<StorageInfo> safeStorages = new ArrayList<StorageInfo>();
            
            ExternalStorageRecognizer recognizer;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            	recognizer = new OldStorageRecognizer();
            }
            else {
            	recognizer = new NewStorageRecognizer();
            }
            
            File[] paths = recognizer.getExternalStorages(this.cordova.getActivity());
            
            for (File path : paths) {
            	// getExternalFilesDirs can return null entries for storage that is not mounted.
            	// Those entries and folders lacking read or write access are skipped.
            	if (null == path || !path.canRead() || !path.canWrite()) {
            		continue;
            	}
            	
            	StorageInfo info = new StorageInfo(path);
            	
            	safeStorages.add(info);
            }     

            if (!registered || unregisterFirst) {
	            
	            for (StorageInfo storage : safeStorages) {
	            	FileUtils.getFilePlugin().registerFilesystem(new LocalFilesystem(storage.safeName, webView.getContext(), webView.getResourceApi(), storage.file));
	            }
	            
	            registered = true;
	        }

        	JSONArray result = new JSONArray();
        	
            for (StorageInfo storage : safeStorages) {
            	JSONObject item = new JSONObject();
            	item.put("name", storage.name);
            	item.put("path", storage.path);
            	result.put(item);
            }

        	callbackContext.success(result);
            return true;
        }
        
        // Any other action returns false, which Cordova reports as an invalid action.
        return false;
    }
    
    public abstract class ExternalStorageRecognizer {
    	public abstract File[] getExternalStorages(Context context);
    }
    
    public class OldStorageRecognizer extends ExternalStorageRecognizer {
    	public File[] getExternalStorages(Context context) {
	    	// Only the map's File values are used; the sdCard/externalSdCard keys are ignored
	    	// here.
	    	Map<String, File> allStorageLocations = getAllStorageLocations();
        
	        ArrayList<File> paths = new ArrayList<File>();
	        
	        for (File storage : allStorageLocations.values()) {
	        	String parentPath = storage.getAbsolutePath();
	        	// Each storage root gets a Valrovo subfolder, created if missing. Roots where
	        	// it cannot be created are left out.
	        	String path = parentPath + "/Valrovo";
	            File valrovoPath = new File(path);
	        	if (valrovoPath.exists() || valrovoPath.mkdir()) {
	        		paths.add(valrovoPath);	
	        	}
	        }

	        return paths.toArray(new File[paths.size()]);
    	}
    }
    
    public class NewStorageRecognizer extends ExternalStorageRecognizer {
    	@SuppressLint("NewApi")
    	public File[] getExternalStorages(Context context) {
    		return context.getExternalFilesDirs(null);
    	}
    }
    
    /**
     * Holds a storage folder's file, absolute path, short display name and the filesystem name
     * used for registration.
     */
    public class StorageInfo {
    	public File file;
    	public String path;
    	public String name;
    	public String safeName;
    	
    	public StorageInfo(File file) {
    		this.file = file;
    		this.path = file.getAbsolutePath();
    		this.name = file.getAbsolutePath();
    		
    		String tmpPath = this.path;
            
            // Shorten the name to the first two path segments
    		String[] pathArr = tmpPath.split("/");
            // Example: "/storage/emulated/0/Android/data/x/files" splits into "", "storage",
            // "emulated", and so on, giving the name "/storage/emulated" and the safeName
            // "storageemulated". "/mnt" has only two elements, so its name stays "/mnt" and its
            // safeName is "mnt". Two folders sharing the first two segments get the same safeName.
            if (pathArr.length >= 3) {
            	tmpPath = "/" + pathArr[1] + "/" + pathArr[2];
            	this.name = tmpPath;
            }
            
            tmpPath = tmpPath.replaceAll("/", "");
            
            this.safeName = tmpPath;
    	}
    }
	
    public static final String SD_CARD = "sdCard";
    public static final String EXTERNAL_SD_CARD = "externalSdCard";

    /**
     * @return True if the external storage is available. False otherwise.
     */
    public static boolean isAvailable()
    {
        // Read-only media counts as available; only MEDIA_MOUNTED counts as writable below.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static String getSdCardPath()
    {
        // The returned path always ends with a slash.
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    /**
     * @return True if the external storage is writable. False otherwise.
     */
    public static boolean isWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns writable mount points that appear in both /proc/mounts and vold.fstab, keyed sdCard,
     * externalSdCard, then sdCard_2, sdCard_3 and so on. Mount points whose directory listings
     * look identical are kept once.
     */
    public static Map<String, File> getAllStorageLocations()
    {
        Map<String, File> map = new HashMap<String, File>(10);

        List<String> mMounts = new ArrayList<String>(10);
        List<String> mVold = new ArrayList<String>(10);
        // /mnt/sdcard is seeded into both lists so it survives the intersection even when neither
        // file names it.
        mMounts.add("/mnt/sdcard");
        mVold.add("/mnt/sdcard");

        try {
            File mountFile = new File("/proc/mounts");
            if (mountFile.exists()) {
                Scanner scanner = new Scanner(mountFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    // Fields are split on single spaces, and for vold block devices the second
                    // field is the mount point.
                    if (line.startsWith("/dev/block/vold/")) {
                        String[] lineElements = line.split(" ");
                        String element = lineElements[1];

                        // don't add the default mount path
                        // it's already in the list.
                        if (!element.equals("/mnt/sdcard"))
                            mMounts.add(element);
                    }
                }
                scanner.close();
            }
        }
        catch (Exception e) {
            // A failed read only prints the stack trace. If vold.fstab cannot be read, the vold
            // list holds only /mnt/sdcard, so that is the only mount that can remain.
            e.printStackTrace();
        }

        try {
            File voldFile = new File("/system/etc/vold.fstab");
            if (voldFile.exists()) {
                Scanner scanner = new Scanner(voldFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // In dev_mount lines the third field is the mount point, and any text from
                        // a colon onward is cut off.
                        String element = lineElements[2];

                        if (element.contains(":"))
                            element = element.substring(0, element.indexOf(":"));

                        if (!element.equals("/mnt/sdcard"))
                            mVold.add(element);
                    }
                }
                scanner.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < mMounts.size(); i++) {
            String mount = mMounts.get(i);
            // Mounts missing from the vold list are removed. The i-- counters the shift of later
            // elements, so none is skipped.
            if (!mVold.contains(mount))
                mMounts.remove(i--);
        }
        mVold.clear();

        List<String> mountHash = new ArrayList<String>(10);

        for (String mount : mMounts) {
            File root = new File(mount);
            if (root.exists() && root.isDirectory() && root.canWrite()) {
                File[] list = root.listFiles();
                // The fingerprint joins each entry's name hash and length. Two mount points with
                // the same fingerprint, such as two paths to the same card, are counted once.
                String hash = "[";
                if(list != null){
                    for (File f : list) {
                        hash += f.getName().hashCode()+":"+f.length() + ", ";
                    }
                }
                hash += "]";
                if (!mountHash.contains(hash)) {
                    // The first kept root becomes sdCard, the second externalSdCard and the third
                    // sdCard_2, since the map then holds two entries.
                    String key = SD_CARD + "_" + map.size();
                    if (map.size() == 0) {
                        key = SD_CARD;
                    }
                    else if (map.size() == 1) {
                        key = EXTERNAL_SD_CARD;
                    }
                    mountHash.add(hash);
                    map.put(key, root);
                }
            }
        }

        mMounts.clear();

        return map;
    }
}
