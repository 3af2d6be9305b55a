/*
 * Manages lesson package files on device storage: it checks and deletes files and folders,
 * extracts zip packages with zip4j, builds storage paths under the app's external files directory,
 * and copies bundled assets to storage. Extraction runs on AsyncTask workers. extractZipAsync
 * either starts ExtractZipAsync directly or, when the target folder already exists, starts
 * DeleteDirAsync, whose success then starts extraction. Outcomes reach the caller through
 * ExtractListener and DeleteFolderListener callbacks, which AsyncTask delivers on the main thread.
 * A zip's target folder is unzipLocation plus the zip's file name without its last extension.
 */
package com.belnenex.nsa.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.belnenex.nsa.listener.DeleteFolderListener;
import com.belnenex.nsa.listener.ExtractListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

public class FileManager {

	/**
	 * Receives extraction start and finish events. The one-argument constructor leaves it null, so
	 * extractZip, extractZipAsync and deleteDir, which leads to extraction, require the
	 * two-argument constructor.
	 */
	ExtractListener mListener;

	public FileManager(Context context, ExtractListener mListener) {
		this.context = context;
		this.mListener = mListener;
	}
	public FileManager(Context context) {
		this.context = context;
	}

	/**
	 * Read only by the instance path getters; the static variants take a Context argument instead.
	 */
	Context context;


	// check directory
	public boolean checkDirectory(String folder){
		// A plain file at this path counts as absent, since isDirectory must also hold.
		File lessonDir = new File(folder);
		if (lessonDir.exists() && lessonDir.isDirectory()) {
			Log.d(this.getClass().getSimpleName(), "directory: " + folder + " is exists");
			return true;
		} else {
			Log.d(this.getClass().getSimpleName(), "directory: " + folder + " is NOT exists");
			return false;
		}
	}

	// check file
	public static boolean checkFile(String file){
		File lessonFile = new File(file);
		// Also returns true for directories, since only existence is checked.
		if(lessonFile.exists()) return true;
		else return false;
	}

	// delete file
	public static boolean deleteFile(String file){
		File lessonFile = new File(file);
		// false covers both a missing file and a failed delete.
		if(lessonFile.exists()) {
			Log.d("FileManager", "Deleting file: " + lessonFile.getAbsolutePath());
			return lessonFile.delete();
		}
		Log.d("FileManager", "delete file: " + file + " is not exists");
		return false;
	}

	public void deleteDir(String zipFileName, String unzipLocation){
		// Strips the folder part of the path; with no separator, lastIndexOf gives -1, so the
		// whole name is kept.
		String fileName = zipFileName.substring(zipFileName.lastIndexOf( File.separator) + 1);
		// Removes only the last extension: lesson1.zip becomes lesson1, a.b.zip becomes a.b, and a
		// name without a dot stays unchanged.
		final String fileNameWithoutExtn = fileName.replaceFirst("[.][^.]+$", "");
		if(checkDirectory(unzipLocation + File.separator + fileNameWithoutExtn)){
			// DeleteDirAsync extracts the zip again after a successful delete, so this call also
			// rebuilds the folder; nothing happens when the folder is missing.
			new DeleteDirAsync(zipFileName, unzipLocation).execute(new File(unzipLocation + File.separator + fileNameWithoutExtn));
		}
	}

	public void deleteFolder(DeleteFolderListener deleteFolderListener, String zipFileName, String unzipLocation){
		String fileName = zipFileName.substring(zipFileName.lastIndexOf( File.separator ) + 1);
		final String fileNameWithoutExtn = fileName.replaceFirst("[.][^.]+$", "");
		if(checkDirectory(unzipLocation + File.separator + fileNameWithoutExtn)){
			// DeleteFolderAsync calls onDeleteFolderStart in its constructor, before the task
			// runs; onDeleteFolderFinish follows only when the deletion succeeds.
			new DeleteFolderAsync(deleteFolderListener, zipFileName, unzipLocation).execute(new File(unzipLocation + File.separator + fileNameWithoutExtn));
		} else {
			// For a missing folder only the failure callback fires, with no start event.
			deleteFolderListener.onDeleteFolderFailed();
		}
	}

	public void extractZipAsync(String zipFileName, String unzipLocation){
		String fileName = zipFileName.substring(zipFileName.lastIndexOf( File.separator ) + 1);
		final String fileNameWithoutExtn = fileName.replaceFirst("[.][^.]+$", "");

		// an existing extraction folder is deleted first, extraction starts after the deletion
		if(checkDirectory(unzipLocation + File.separator + fileNameWithoutExtn)){
			// If this delete fails, extraction never starts and the listener gets no finish event.
			new DeleteDirAsync(zipFileName, unzipLocation).execute(new File(unzipLocation + File.separator + fileNameWithoutExtn));

		} else {
			new ExtractZipAsync(zipFileName, unzipLocation).execute();
		}
	}

	// extract zip
	@Deprecated
	public boolean extractZip(String zipFileName, String unzipLocation){
		// Runs on the caller's thread and waits in a loop until zip4j's worker finishes; start is
		// reported first, then finish with the result code and an empty message.
		mListener.onExtractStart();
		try {
			Log.d(this.getClass().getSimpleName(), "zipFileName: " + zipFileName);
			ZipFile zipFile = new ZipFile(zipFileName);
			// With this set, extractAll returns at once and extraction continues on zip4j's own
			// thread, so the loop below watches the progress monitor.
			zipFile.setRunInThread( true );

			if (zipFile.isEncrypted()) {
				zipFile.setPassword("<zip-password>");
			}

			final String unzipFolder = unzipLocation + "/" + zipFile.getFile().getName().replaceFirst("[.][^.]+$", "");
			Log.d(this.getClass().getSimpleName(), "extract destination: " + unzipFolder);
			zipFile.extractAll(unzipFolder);

			ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
			// Polls without sleeping and prints the state on every pass.
			while(progressMonitor.getState() == ProgressMonitor.STATE_BUSY ) {
				System.out.println("Percent Done: " + progressMonitor.getPercentDone());
				System.out.println("File: " + progressMonitor.getFileName());
				switch(progressMonitor.getCurrentOperation()) {
					case ProgressMonitor.OPERATION_ADD:
						System.out.println("Add operation");
						break;
					case ProgressMonitor.OPERATION_EXTRACT:
						System.out.println("Extract operation");
						break;
					case ProgressMonitor.OPERATION_REMOVE:
						System.out.println("Remove operation");
						break;
					case ProgressMonitor.OPERATION_CALC_CRC:
						System.out.println("Calculating CRC");
						break;
					case ProgressMonitor.OPERATION_MERGE:
						System.out.println("Merge operation");
						break;
					case ProgressMonitor.OPERATION_NONE:
						System.out.println("no operation being performed");
						break;
					default:
						System.out.println("invalid operation");
						break;
				}
			}
			System.out.println("Result: "+progressMonitor.getResult());

			// Finish is reported before any error is logged; the first element is the zip4j result
			// code as text.
			mListener.onExtractFinish(new String[]{String.valueOf(progressMonitor.getResult()), ""});
			if(progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
				if (progressMonitor.getException() != null) {
					progressMonitor.getException().printStackTrace();
				} else {
					System.err.println("An error occurred without any exception");
				}
			}

		} catch (ZipException e) {
			e.printStackTrace();
			mListener.onExtractFinish(new String[]{"-1", e.getMessage() + " | " + zipFileName});
			// Only a ZipException gives false and code -1; a RESULT_ERROR from the monitor still
			// returns true.
			return false;
		}
		return true;
	}

	/**
	 * Performs the same test as checkDirectory, but it is static and does not log.
	 */
	public static boolean dirChecker(String dir) {
		File f = new File(dir);
		return f.exists() && f.isDirectory();
	}

	// folder path lists
	/**
	 * get folder downloads
	 * @return downloads folder path
     */
	public String getDownloadsFolder() {
		// Shared public Downloads directory, unlike the app-specific paths built by the other
		// getters.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	}

	// getting downloaded files
	/**
	 *
	 * @return package folder path
     */
	public String getDownloadFolder() {
		// The instance and static forms build the same path under the app's external files
		// directory.
		return context.getExternalFilesDir(null).getPath() + File.separator + context.getPackageName();
	}

	public static String getDownloadFolder(Context context) {
		return context.getExternalFilesDir(null).getPath() + File.separator + context.getPackageName();
	}

	/**
	 *
	 * @return unzipped folder path
     */
	public String getDownloadUnzipFolder() {
		// <external files dir>/package_name/unzipped
		return context.getExternalFilesDir(null).getPath() + File.separator + context.getPackageName() + File.separator + "unzipped";
	}

	public static String getDownloadUnzipFolder(Context context) {
		// <external files dir>/package_name/unzipped
		return context.getExternalFilesDir(null).getPath() + File.separator + context.getPackageName() + File.separator + "unzipped";
	}

	/**
	 * Obtain zipped data after downloaded
	 * @return zipped folder path
     */
	public String getDownloadZippedFolder() {
		// <external files dir>/package_name/zipped
		return context.getExternalFilesDir( null ).getPath() + File.separator + context.getPackageName() + File.separator + "zipped";
	}

	public static String getDownloadZippedFolder(Context context) {
		// <external files dir>/package_name/zipped
		return context.getExternalFilesDir( null ).getPath() + File.separator + context.getPackageName() + File.separator + "zipped";
	}

	/**
	 * get gram folder path
	 * @param context
	 * @return gram folder path
     */
	public static String getDownloadGramFolder(Context context) {
		// <external storage>/.package_name/gram
		return Environment.getExternalStorageDirectory().getPath() + "/." + context.getPackageName() + "/gram";
	}

	// --------------------------------------------------- //

	/**
	 * Extracting isolate files from Async
	 */
	private class ExtractZipAsync extends AsyncTask<Void, Integer, String[]> {
		String zipFileName;
		String unzipLocation;

		private ExtractZipAsync(String zipFileName, String unzipLocation) {
			this.zipFileName = zipFileName;
			this.unzipLocation = unzipLocation;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the start event comes before any
			// extraction work.
			mListener.onExtractStart();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// These defaults are returned when a ZipException is thrown: code -1 with the
			// exception message. A normal run replaces the code with the monitor result and keeps
			// "success" unless the monitor reports RESULT_ERROR.
			int result = -1;
			String errorMsg = "success";
			try {
				Log.d(this.getClass().getSimpleName(), "zipFileName: " + zipFileName);
				ZipFile zipFile = new ZipFile(zipFileName);
				zipFile.setRunInThread( true );

				if (zipFile.isEncrypted()) {
					zipFile.setPassword("<zip-password>");
				}

				// unzipLocation/zip file name without extension
				final String unzipFolder = unzipLocation + File.separator + zipFile.getFile().getName().replaceFirst("[.][^.]+$", "");
				Log.d(this.getClass().getSimpleName(), "extract destination: " + unzipFolder);

				// Returns immediately because of setRunInThread(true); the loop below waits for
				// the worker thread.
				zipFile.extractAll(unzipFolder);

				ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
				while(progressMonitor.getState() == ProgressMonitor.STATE_BUSY ) {
					// zip4j's state is a plain field: without a call out of this loop, a compiled
					// loop may never see the extraction thread's change and spin forever.
					Thread.yield();
					switch(progressMonitor.getCurrentOperation()) {
						case ProgressMonitor.OPERATION_ADD:
							System.out.println("Add operation");
							break;
						case ProgressMonitor.OPERATION_EXTRACT:
							break;
						case ProgressMonitor.OPERATION_REMOVE:
							System.out.println("Remove operation");
							break;
						case ProgressMonitor.OPERATION_CALC_CRC:
							System.out.println("Calculating CRC");
							break;
						case ProgressMonitor.OPERATION_MERGE:
							System.out.println("Merge operation");
							break;
						case ProgressMonitor.OPERATION_NONE:
							System.out.println("no operation being performed");
							break;
						default:
							System.out.println("invalid operation");
							break;
					}
				}

				// Error messages end with " | " and the zip name, so the listener can tell which
				// package failed.
				if(progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
					if (progressMonitor.getException() != null) {
						errorMsg = progressMonitor.getException().getMessage();
						progressMonitor.getException().printStackTrace();
						errorMsg += " | " + zipFile.getFile().getName();
					} else {
						errorMsg = "An error occurred without any exception";
						System.err.println("An error occurred without any exception");
						errorMsg += " | " + zipFile.getFile().getName();
					}
				}
				result = progressMonitor.getResult();

			} catch (ZipException e) {
				e.printStackTrace();
				errorMsg = e.getMessage();
				errorMsg += " | " + zipFileName;
			}

			// Element 0 is the result code as text and element 1 the message; onPostExecute passes
			// this array to onExtractFinish on the main thread.
			return new String[]{String.valueOf(result), errorMsg};

		}

		@Override
		protected void onPostExecute(String[] result) {
			mListener.onExtractFinish(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	// -------- push asset folder to sd card storage path -----------------

	/**
	 * recursive copy folder files
	 * @param assetManager
	 * @param fromAssetPath
	 * @param toPath
	 * @return true if every file was copied
     */
	public static boolean copyAssetFolder(AssetManager assetManager,
													 String fromAssetPath, String toPath) {
		try {
			// An entry whose own listing is empty is copied as a file; any other entry is
			// descended into recursively.
			String[] files = assetManager.list(fromAssetPath);
			boolean res = true;

			// Creates the target directory chain so that copyAsset can create files inside it.
			new File(toPath).mkdirs();

			// res &= keeps copying after a failure, so every entry is tried and the result is
			// false if any one failed.
			for (String file : files)
				if (assetManager.list(fromAssetPath + "/" + file).length == 0)
					res &= copyAsset(assetManager,
							fromAssetPath + "/" + file,
							toPath + "/" + file);
				else
					res &= copyAssetFolder(assetManager,
							fromAssetPath + "/" + file,
							toPath + "/" + file);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from list stops the whole copy and returns false.
			return false;
		}
	}

	private static boolean copyAsset(AssetManager assetManager,
											   String fromAssetPath, String toPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(fromAssetPath);
			new File(toPath).createNewFile();
			out = new FileOutputStream(toPath);
			copyFile(in, out);
			// On success the streams are closed and set to null so the finally block does not
			// close them again; after an exception, finally closes whichever is still open.
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignored) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1 KB chunks and writes only the count read, since the last read usually fills
		// part of the buffer; closing is left to the caller.
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	private class DeleteFolderAsync extends AsyncTask<File, Integer, Boolean> {

		private final String folderName;
		private final String folderLocation;
		private final DeleteFolderListener deleteFolderListener;

		private DeleteFolderAsync(DeleteFolderListener deleteFolderListener, String zipFileName, String unzipLocation) {
			this.folderName = zipFileName;
			this.folderLocation = unzipLocation;
			this.deleteFolderListener = deleteFolderListener;
			// The start callback fires here, on the constructing thread, before execute is called.
			deleteFolderListener.onDeleteFolderStart();
		}

		@Override
		protected Boolean doInBackground(File... files) {
			// Only the first File passed to execute is deleted.
			return deleteDirectory(files[0]);
		}

		private boolean deleteDirectory(File dir) {
			// Children are deleted first because File.delete fails on a non-empty directory; the
			// walk stops at the first failure and leaves the remaining entries in place.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				// list returns null on an I/O error; the children are then skipped, and the final
				// delete fails if the directory is not empty.
				if (children != null) {
					for (String child : children) {
						boolean success = deleteDirectory(new File(dir, child));
						if (!success) {
							return false;
						}
					}
				}
			}
			Log.d("FileManager", "deleting file and dir: " + dir.getName());
			return dir.delete();
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			Log.d("FileManager", "on delete file: " + aBoolean.toString());
			// A false result produces no callback at all.
			if (aBoolean) {
				deleteFolderListener.onDeleteFolderFinish();
			}
		}
	}

	/**
	 * Deletes an extraction folder and, on success, starts ExtractZipAsync for the same zip, which
	 * chains the delete and the re-extraction.
	 */
	private class DeleteDirAsync extends AsyncTask<File, Integer, Boolean> {

		private final String zipFileName;
		private final String unzipLocation;

		private DeleteDirAsync(String zipFileName, String unzipLocation) {
			this.zipFileName = zipFileName;
			this.unzipLocation = unzipLocation;
		}

		@Override
		protected Boolean doInBackground(File... files) {
			return deleteDirectory(files[0]);
		}

		/**
		 * Uses the same depth-first walk as DeleteFolderAsync, with extra logging of each path and
		 * child count.
		 */
		private boolean deleteDirectory(File dir) {
			Log.d(DeleteDirAsync.this.getClass().getSimpleName(), "deleteDirectory - file: " + dir);
			if (dir.isDirectory()) {
				String[] children = dir.list();
				if (children != null) {
					Log.d(DeleteDirAsync.this.getClass().getSimpleName(), "deleteDirectory - child length: " + children.length);
					for (String child : children) {
						boolean success = deleteDirectory(new File(dir, child));
						if (!success) {
							return false;
						}
					}
				}
			}
			Log.d("FileManager", "deleting file and dir: " + dir.getName());
			return dir.delete();
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			Log.d("FileManager", "on delete file: " + aBoolean.toString());
			if (aBoolean) {
				// A failed delete ends the chain: no extraction runs and mListener is not called.
				new ExtractZipAsync(zipFileName, unzipLocation).execute();
			}
		}
	}
}
