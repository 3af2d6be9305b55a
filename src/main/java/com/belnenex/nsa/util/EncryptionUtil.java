/*
 * Encrypts or decrypts the plain files in the current lesson directory with AES in CBC mode and
 * PKCS5 padding, running the bulk work on an AsyncTask worker thread. Encrypted copies are written
 * to an "enc" subfolder and named with an MD5 hash of the lowercased original name plus a numeric
 * type suffix. The map from hashed name back to original name is persisted through TinyDB, so
 * later decryption can restore names. A rename mode copies files unchanged into a "ren" subfolder
 * instead. startProcess drives the bulk path, while createDecryptedTempFile and
 * doDecryptionFromAsset decrypt one file synchronously on the caller's thread, all sharing the key
 * and IV built in the constructor.
 */
package com.belnenex.nsa.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belnenex.nsa.manager.FileManager;
import com.belnenex.nsa.manager.StudyPathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AsyncTask takes no parameters, reports no progress and returns no result. An AsyncTask
 * instance can be executed only once, so each instance serves a single startProcess call.
 */
public class EncryptionUtil extends AsyncTask <Void,Void,Void> {

    /**
     * Chooses which branch doInBackground takes.
     */
    public enum MODE {
        ENCRYPTION, DECRYPTION
    }

    /**
     * When true, doInBackground copies files to and from "ren" without any cipher. It is false
     * after construction.
     */
    private boolean isRenameEnabled;

    /**
     * TinyDB key under which the IV bytes are stored.
     */
    private final String IV_KEY = "IV";
    /**
     * TinyDB key under which the hashed-name to original-name map is stored.
     */
    private final String KEYPAIR_KEY = "KEYPAIR";
    private final String ALGO_STRING_PKGNAME = "AES/CBC/PKCS5Padding";
    private Context context;
    /**
     * Built from the UTF-8 bytes of a 16-character ASCII text, which gives the 16 bytes AES/CBC
     * requires for its IV. It is shared by every cipher this class creates.
     */
    private byte[] iv;
    private TinyDB tinyDB;
    private SecretKey secretKey;
    private MODE mode;
    /**
     * Maps each hashed file name to the original file name it came from.
     */
    private HashMap<String, String> keyPair;

    /**
     * The IV is written to TinyDB and then read back, so every construction overwrites the stored
     * IV. If TinyDB returns null for the map, isEmpty throws NullPointerException, which is caught
     * and replaced by an empty map.
     */
    public EncryptionUtil(Context context) {
        this.context = context;
        tinyDB = new TinyDB(context);
        secretKey = provideSecretKey("KEY_PLACEHOLDER_");
        tinyDB.putBytes(IV_KEY,provideIv("IV_PLACEHOLDER__"));
        iv = tinyDB.getBytes(IV_KEY);
        try {
            keyPair = (HashMap<String,String>)tinyDB.getObject(KEYPAIR_KEY, HashMap.class);
            if (keyPair.isEmpty())
                keyPair = new HashMap<>();
        } catch (NullPointerException e) {
            keyPair = new HashMap<>();
        }

        isRenameEnabled = false;
    }

    /**
     * Lowercases the name before hashing, so "Intro.PNG" and "intro.png" map to the same result,
     * which lets case-insensitive lookups find the encrypted file. The type suffix is chosen by
     * the first matching substring check, in order png, mp3, mp4, gif, json, so "a.png.mp3" gets
     * ".1". Any other name throws IllegalArgumentException, and null is returned only when MD5 is
     * unavailable.
     */
    public static String getHashFromMediaName(String mediaName) {
        try {
            mediaName = mediaName.toLowerCase();
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(mediaName.getBytes(), 0, mediaName.length());
            // Signum 1 keeps the digest non-negative, and the zero-padded %032x format keeps
            // leading zeros, so the hex part is always 32 characters.
            BigInteger bigInt = new BigInteger(1,md.digest());
            StringBuilder sb = new StringBuilder(String.format("%1$032x",bigInt));
            if(mediaName.contains(".png"))
                sb.append(".1");
            else if(mediaName.contains(".mp3"))
                sb.append(".2");
            else if(mediaName.contains(".mp4"))
                sb.append(".3");
            else if(mediaName.contains(".gif"))
                sb.append(".4");
            else if(mediaName.contains(".json"))
                sb.append(".5");
            else
                throw new IllegalArgumentException("Can not find type of file " + mediaName);
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    private void removeKeyPair() {
        tinyDB.remove(KEYPAIR_KEY);
    }

    private void removeIV() {
        tinyDB.remove(IV_KEY);
    }

    /**
     * The mode must be stored before execute, because doInBackground reads it on the worker
     * thread.
     */
    public void startProcess(MODE mode) {
        this.mode = mode;
        execute();
    }

    private byte[] provideIv(String ivText) {
        try {
            return ivText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects the names of the non-directory entries in the lesson folder, then copies each one
     * byte for byte into ren/<hash>. Each mapping is recorded in keyPair. Names with an unknown
     * type are skipped.
     */
    private void hideOrig() {
        try {
            ArrayList<String> fileNames = new ArrayList<>();

            String raw = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context);
            File dir = new File(raw);
            File[] fs = dir.listFiles();
            for (File i : fs) {
                if (!i.isDirectory())
                    fileNames.add(i.getName());
            }

            String encPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "ren" + File.separator;

            File folder = new File(encPath);
            if (!folder.exists())
                folder.mkdirs();

            for (String fn : fileNames) {
                String encFileName;
                try {
                    encFileName = getHashFromMediaName(fn);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    continue;
                }
                String sourcePath = FileManager.getDownloadUnzipFolder(context) + File.separator
                        + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + fn;
                Uri sourceUri = Uri.fromFile(new File(sourcePath));
                keyPair.put(encFileName, fn);
                String destPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                        + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "ren" + File.separator + encFileName;
                File destFile = new File(destPath);
                if (destFile.createNewFile()) {
                    InputStream is = context.getContentResolver().openInputStream(sourceUri);
                    OutputStream os = new FileOutputStream(destFile);

                    // The whole source is read into one buffer sized from available() and written
                    // with a single call.
                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer, 0, size);
                    os.write(buffer, 0, size);
                    is.close();
                    os.close();

                    // The map is saved after each file, so the stored map covers every file copied
                    // so far even if a later file fails.
                    tinyDB.putObject(KEYPAIR_KEY, keyPair);
                } else {
                    // createNewFile returns false when the destination already exists. The
                    // exception is caught outside the loop, which ends processing of all remaining
                    // files.
                    throw new IOException("Can not create encrypted file --> " + encFileName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the saved map, then copies each file in ren into ren/temp under the original name
     * looked up by its hashed name.
     */
    private void showOrig() {
        try {

            keyPair = (HashMap<String,String>) tinyDB.getObject(KEYPAIR_KEY, HashMap.class);

            String encPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "ren" + File.separator;

            String tempPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "ren" + File.separator + "temp";

            File folder = new File(tempPath);
            // The temp folder is created inside ren, so it appears in the listing below, and the
            // isDirectory check skips it.
            folder.mkdirs();

            File cd = new File(encPath);

            FileInputStream fis = null;

            for (File f : cd.listFiles()) {
                if (!f.isDirectory()) {
                    fis = new FileInputStream(f);
                    File destFile = new File(tempPath + File.separator + getOriginalFileName(f.getName()));
                    OutputStream os = new FileOutputStream(destFile);

                    Uri sourceUri = Uri.fromFile(f);

                    InputStream is = context.getContentResolver().openInputStream(sourceUri);

                    int size = is.available();
                    byte[] buffer = new byte[size];
                    is.read(buffer, 0, size);
                    os.write(buffer, 0, size);
                    is.close();
                    os.close();
                    fis.close();
                }
            }

            if (fis != null)
                fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts every file in enc into enc/temp under its original name. A single Cipher serves all
     * files because doFinal resets it to its initialized state with the same key and IV.
     */
    private void doDecryption() {
        try {

            keyPair = (HashMap<String, String>) tinyDB.getObject(KEYPAIR_KEY, HashMap.class);

            Cipher cipher = Cipher.getInstance(ALGO_STRING_PKGNAME);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            String encPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator;

            String tempPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator + "temp";

            File folder = new File(tempPath);
            folder.mkdirs();

            File cd = new File(encPath);

            FileInputStream fis = null;

            for (File f : cd.listFiles()) {
                if (!f.isDirectory()) {
                    // Sizing the buffer to the whole file lets one read normally cover it, while
                    // the loop still handles short reads.
                    byte[] inputByte = new byte[(int) f.length()];

                    fis = new FileInputStream(f);
                    try {
                        File destFile = new File(tempPath + File.separator + getOriginalFileName(f.getName()));
                        OutputStream os = new FileOutputStream(destFile);

                        int nRead;

                        // In decrypt mode with padding, update can hold back the last block. For
                        // example, a 48-byte ciphertext yields 32 bytes here, and the rest comes
                        // from doFinal.
                        while ((nRead = fis.read(inputByte)) != -1) {
                            byte[] output = cipher.update(inputByte, 0, nRead);
                            if (output != null)
                                os.write(output);
                        }

                        // doFinal decrypts the held block and strips the PKCS5 padding. A wrong
                        // key, IV or corrupt input raises BadPaddingException, which is caught
                        // below and ends the run for all remaining files.
                        byte[] output = cipher.doFinal();
                        if (output != null) {
                            os.write(output);
                            os.close();
                        }
                    } finally {
                        // Closes the source even when decryption of this file throws.
                        fis.close();
                    }
                }
            }

            if (fis != null)
                fis.close();
        } catch (IOException | BadPaddingException | IllegalBlockSizeException |
                NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts enc/<desiredFile> into the caller's file. On any cipher or I/O error it deletes
     * that file, which is how createDecryptedTempFile detects failure. Reloading the map also
     * refreshes the field that containsNameIgnoreCase scans.
     */
    private void doSingleDecryption(String desiredFile, File thisFile) {
        try {

            keyPair = (HashMap<String,String>) tinyDB.getObject(KEYPAIR_KEY, HashMap.class);

            Cipher cipher = Cipher.getInstance(ALGO_STRING_PKGNAME);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            String encPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator;

            String tempPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator + "temp";

            File folder = new File(tempPath);
            folder.mkdirs();

            FileInputStream fis = null;

            File f = new File(encPath + desiredFile);
            if (!f.isDirectory()) {
                // Buffer sized to the whole ciphertext, with the same read loop as doDecryption.
                byte[] inputByte = new byte[(int) f.length()];

                fis = new FileInputStream(f);
                File destFile = thisFile;
                OutputStream os = new FileOutputStream(destFile);

                int nRead;

                while ((nRead = fis.read(inputByte)) != -1) {
                    byte[] output = cipher.update(inputByte, 0, nRead);
                    if (output != null)
                        os.write(output);
                }

                byte[] output = cipher.doFinal();
                if (output != null) {
                    os.write(output);
                    os.close();
                }
            }

            if (fis != null)
                fis.close();
        } catch (IOException | BadPaddingException | IllegalBlockSizeException |
                NoSuchPaddingException e) {
            e.printStackTrace();
            thisFile.delete();
        } catch (InvalidKeyException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            thisFile.delete();
        }
    }

    /**
     * Decrypts an APK asset into a uniquely named file in enc/temp_folder and only logs
     * completion. assetFileName needs at least three characters, because File.createTempFile
     * rejects shorter prefixes.
     */
    public void doDecryptionFromAsset(String assetFileName) {
        try {
            Cipher cipher = Cipher.getInstance(ALGO_STRING_PKGNAME);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            String encPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator;

            // mkdir creates only the last level, so the enc folder must already exist, or
            // createTempFile will throw IOException.
            File folder = new File(encPath + "temp_folder");
            if(!folder.exists())
                folder.mkdir();

            File tempDecFile = File.createTempFile(assetFileName,"",folder);

            // The asset is streamed in 1024-byte chunks. update may emit fewer bytes than it
            // receives and keep the remainder for doFinal.
            byte[] b = new byte[1024];

            InputStream bis = context.getAssets().open(assetFileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempDecFile);

                int nRead;

                while ((nRead = bis.read(b)) != -1) {
                    byte[] output = cipher.update(b, 0, nRead);
                    if (output != null)
                        fos.write(output);
                }

                byte[] output = cipher.doFinal();
                if (output != null) {
                    fos.write(output);
                    fos.close();
                }
            } finally {
                // Closes both streams whether or not decryption succeeded.
                bis.close();
                if (fos != null)
                    fos.close();
            }
            Log.d("finished_decrypt_from_asset","here");
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the UTF-8 bytes of the text and only logs the resulting byte array. PKCS5 pads to
     * the next multiple of 16, so a 5-byte text gives 16 bytes of ciphertext and a 16-byte text
     * gives 32.
     */
    public void doStringEncryption(String desired) {
        try {
            Cipher cipher = Cipher.getInstance(ALGO_STRING_PKGNAME);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(desired.getBytes("UTF-8"));

            Log.d("cipher_text",Arrays.toString(cipherText));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException |
                NoSuchAlgorithmException | BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException | UnsupportedEncodingException |
                IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same listing and naming steps as hideOrig but writes AES ciphertext into
     * enc/<hash>. Unlike hideOrig, an existing destination is overwritten rather than treated as
     * an error.
     */
    private void doEncryption() {

        try {

            Cipher cipher = Cipher.getInstance(ALGO_STRING_PKGNAME);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

            ArrayList<String> fileNames = new ArrayList<>();

            String raw = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context);
            File dir = new File(raw);
            File[] fs = dir.listFiles();
            for (File i : fs) {
                if (!i.isDirectory())
                    fileNames.add(i.getName());
            }

            String encPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                    + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator;

            File folder = new File(encPath);
            if (!folder.exists())
                folder.mkdirs();

            for (String fn : fileNames) {
                String encFileName;
                try {
                    encFileName = getHashFromMediaName(fn);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    continue;
                }
                String sourcePath = FileManager.getDownloadUnzipFolder(context) + File.separator
                        + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + fn;
                Uri sourceUri = Uri.fromFile(new File(sourcePath));
                keyPair.put(encFileName, fn);
                String destPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                        + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator + encFileName;
                File destFile = new File(destPath);
                if (destFile.exists() || destFile.createNewFile()) {
                    InputStream is = context.getContentResolver().openInputStream(sourceUri);
                    OutputStream os = new FileOutputStream(destFile);

                    int nRead;
                    // The buffer has at least one byte because reading into a zero-length array
                    // returns 0 rather than -1, so an empty source would otherwise never end the
                    // loop.
                    byte[] data = new byte[Math.max(is.available(), 1)];
                    while ((nRead = is.read(data)) != -1) {
                        byte[] output = cipher.update(data, 0, nRead);
                        if (output != null)
                            os.write(output);
                    }

                    // doFinal appends the padding block, so a 100-byte file becomes 112 bytes, a
                    // 32-byte file 48, and an empty file 16. It also resets the cipher for the
                    // next file.
                    byte[] output = cipher.doFinal();
                    if (output != null)
                        os.write(output);

                    is.close();
                    os.close();

                    // Saving after each file keeps the stored map in step with the files already
                    // written to enc.
                    tinyDB.putObject(KEYPAIR_KEY, keyPair);
                } else {
                    // Caught outside the loop, so one file that cannot be created ends processing
                    // of the rest.
                    throw new IOException("Can not create encrypted file --> " + encFileName);
                }
            }
        } catch (IOException | BadPaddingException | IllegalBlockSizeException |
                NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a hash that is not in the map.
     */
    private String getOriginalFileName(String encName) {
        return keyPair.get(encName);
    }

    /**
     * Linear scan over the original names held in memory, skipping null values. The map reflects
     * the state at construction unless a decryption method has reloaded it since.
     */
    private boolean containsNameIgnoreCase(String name) {
        for (String value : keyPair.values()) {
            if (value != null && value.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /**
     * Returns a decrypted copy of the named file, or null if the name is not in the map or
     * decryption fails. For example, "Song.MP3" is lowercased to "song.mp3", hashed with the ".2"
     * suffix, and enc/<hash>.2 is decrypted into the new file.
     */
    public File createDecryptedTempFile(String searchForFileName) {
        File tempDecFile = null;
        searchForFileName = searchForFileName.toLowerCase();
        try {
            if (containsNameIgnoreCase(searchForFileName)) {

                String encPath = FileManager.getDownloadUnzipFolder(context) + File.separator
                        + StudyPathManager.getCurrentLessonDirectory(context) + File.separator + "enc" + File.separator;

                File folder = new File(encPath + "temp_folder");
                if(!folder.exists())
                    folder.mkdir();

                // createTempFile inserts random characters after the prefix, so repeated requests
                // for the same name do not collide. The name must have at least three characters.
                tempDecFile = File.createTempFile(searchForFileName,"",folder);
                tempDecFile.deleteOnExit();

                doSingleDecryption(getHashFromMediaName(searchForFileName),tempDecFile);
                // doSingleDecryption deletes the file on error, so a missing file here means
                // decryption failed.
                if (!tempDecFile.exists())
                    throw new FileNotFoundException("Decrypted file could not be created for file with name " + searchForFileName);
            } else
                throw new FileNotFoundException("Encrypted File not found for file with name " + searchForFileName);
        } catch (FileNotFoundException e) {
            tempDecFile = null;
            e.printStackTrace();
        } catch (IOException e) {
            tempDecFile = null;
            e.printStackTrace();
        }
        return tempDecFile;
    }

    /**
     * AES accepts keys of 16, 24 or 32 bytes, and any other length makes Cipher.init throw
     * InvalidKeyException.
     */
    private SecretKey provideSecretKey(String secretKeyText) {
        try {
            byte[] keyByte = secretKeyText.getBytes("UTF-8");
            return new SecretKeySpec(keyByte, "AES");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an encrypt-mode cipher that uses the given key with this instance's IV, or null if
     * setup fails.
     */
    public Cipher provideCipher(SecretKey secretKey) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(ALGO_STRING_PKGNAME);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            cipher = null;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            cipher = null;
        }
        return cipher;
    }

    /**
     * Runs on the worker thread. mode must have been set by startProcess, since a switch on a null
     * enum throws NullPointerException. The elapsed time is logged in milliseconds.
     */
    @Override
    protected Void doInBackground (Void...strings){
        switch (mode) {
            case ENCRYPTION:
                long currentTime = System.currentTimeMillis();
                if(!isRenameEnabled)
                    doEncryption();
                else
                    hideOrig();
                long duration = System.currentTimeMillis() - currentTime;
                Log.d("DURATION_ENCRYPT",String.valueOf(duration));
                break;
            case DECRYPTION:
                currentTime = System.currentTimeMillis();
                if(!isRenameEnabled)
                    doDecryption();
                else
                    showOrig();
                duration = System.currentTimeMillis() - currentTime;
                Log.d("DURATION_DECRYPT",String.valueOf(duration));
                break;
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground finishes, and only logs.
     */
    @Override
    protected void onPostExecute (Void aVoid){
        Log.d("enc/dec","is_done");
    }

    /**
     * Must be called before startProcess, because the flag is read once inside doInBackground.
     */
    public void setRenameEnabled(boolean renameEnabled) {
        isRenameEnabled = renameEnabled;
    }
}
