/*
 * Runs a zip or unzip job on its own thread and reports progress through an Android Handler
 * instead of returning a result. run picks the operation from the option, resets the counters, and
 * drives a stack-based zip or a streaming unzip. It ends by posting END_PROGRESS with the
 * destination, outcome and entry count. Each report is posted as a Runnable that checks the
 * handler again when it runs, so removeHandler can silence later reports, while stopCompression
 * cancels through a volatile flag read by the zip and unzip loops.
 */
package com.almero.filemanager_extend;

import android.os.Handler;
import android.os.Message;

import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.search.engine.SingleMediaScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Stack;

import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class CompressionThread extends Thread{
	
	/**
	 * Handler message codes placed in msg.what; the outcome codes below travel in arg1.
	 */
	public static final int START_PROGRESS = 0;
	public static final int END_PROGRESS = 1;
	public static final int UPDATE_FILENAME = 2;
	public static final int PROGRESS_UPDATE = 3;
	public static final int NO_SPACE_LEFT = 4;
	public static final int UNSUPPORTED_ZIP = 5;
	
	public static final int COMPRESSION_ZIP = 0;
	public static final int COMPRESSION_UNZIP = 1;
	public static final int COMPRESSION_ZIP_CANCEL = 2;
	public static final int COMPRESSION_UNZIP_CANCEL = 3;
	public static final int COMPRESSION_ERROR = 4;
	
	/**
	 * Written by stopCompression from another thread and read by the worker loops, hence volatile.
	 */
	private 	volatile boolean mStop = false;
	private 	int		 mFileCount = 0;
	private	long mFileSize = 0;
	private	long mUpdateSize;
	private 	List<FileItem> mSrcZipList = null;
	private 	File		 mDestFile;
	/**
	 * Nulled by removeHandler; every report checks it, and the zip loop stops after the current
	 * item once it is null.
	 */
	private 	Handler  mHandler;
	private	File		 mSrcFile;
	private 	int		 mOption;
	private 	Global   mGlobal;
	
	private static final String mCharSetName = "EUC-KR";
	
	/**
	 * Takes one source file, as used by the unzip path; no source list is stored.
	 */
	public CompressionThread(Global global, File srcFile, File destFile, Handler handler, int option) {
		mSrcZipList = null;
		mDestFile = destFile;
		mHandler = handler;
		mOption	= option;
		mGlobal	= global;
		mSrcFile	= srcFile;
	}
	
	/**
	 * Takes a list of sources for zipping; the list must not be empty because its first file also
	 * becomes mSrcFile.
	 */
	public CompressionThread(Global global,List<FileItem> srclist, File destFile, Handler handler, int option) {
		mSrcZipList = srclist;
		mDestFile = destFile;
		mHandler = handler;
		mOption	= option;
		mGlobal	= global;
		mSrcFile	= srclist.get(0).getFile();
	}
		
	public void removeHandler()
	{
		mHandler = null;
	}
	
	public void stopCompression()
	{
		mStop = true;
	}

	public void setFileSize(long fileSize){
		mFileSize = fileSize;
	}
		
	/**
	 * Counters are reset on each run, so counts and percentages start from zero.
	 */
	@Override
	public void run() {
			int result; 
			mFileCount = 0;
			mUpdateSize = 0;

			switch (mOption) {
			case COMPRESSION_ZIP:
				// Total of all sources, the denominator for percentage messages.
				mFileSize = getFileSize(mSrcZipList);

				try {
					result = zip(mSrcZipList, mDestFile, mCharSetName, true);

					if (mStop||(result==COMPRESSION_RETURN_CANCEL))
						mOption = COMPRESSION_ZIP_CANCEL;
				}  catch (IOException e) {
					e.printStackTrace();
					// Any I/O failure while zipping is reported as NO_SPACE_LEFT, carrying the
					// option still set to COMPRESSION_ZIP, before the outcome becomes an error.
					noSpaceDevice();
					mOption = COMPRESSION_ERROR;
				}
				break;
			case COMPRESSION_UNZIP:
				// Only unzipping announces START_PROGRESS; zipping goes straight to file-name and
				// progress messages.
				startProgress(mOption);
				try {
					// UnsupportedZipFeatureException is caught before IOException, which it
					// extends, so it gets its own message.
					result = unzip(mSrcFile, mDestFile, mCharSetName);
					
					if (mStop || result == COMPRESSION_RETURN_CANCEL)
						mOption = COMPRESSION_UNZIP_CANCEL;
				} catch(UnsupportedZipFeatureException e){
					// UnsyupportedCompression 라이브러리 지원을 문서에서 압축형식이 하나라도 있는 압축파일은 압축풀기 지원 불가
					e.printStackTrace();
					// With no handler the method returns here and posts no END_PROGRESS; otherwise
					// UNSUPPORTED_ZIP is followed by an END_PROGRESS carrying COMPRESSION_ERROR.
					if(mHandler != null){
						mHandler.post(new Runnable(){
							public void run(){
								if(mHandler != null){
									Message msg = mHandler.obtainMessage();
									msg.what = UNSUPPORTED_ZIP;
									msg.sendToTarget();
								}
							}
						});
					}
					else
						return;
					mOption = COMPRESSION_ERROR;
				}
				catch (IOException e) {
					e.printStackTrace();
					noSpaceDevice();
					mOption = COMPRESSION_ERROR;
				}
				
				break;
			}

			// Posted for every outcome except the early return above, with arg1 holding the final
			// code such as COMPRESSION_UNZIP_CANCEL or COMPRESSION_ERROR.
			endProgress(mOption);
	}
	
	/**
	 * The Runnable runs on the handler's thread and re-reads mHandler there, since removeHandler
	 * may have cleared it after posting.
	 */
	private void startProgress(final int option) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						if (mHandler != null) {
							Message msg = mHandler.obtainMessage();
							msg.what = START_PROGRESS;
							msg.arg1 = option;
							msg.sendToTarget();
						}
					}
				});
			}

	}
	

	/**
	 * mFileCount is read when the Runnable runs, not when it is posted; msg.obj is the destination
	 * file.
	 */
	private void endProgress(final int option) {
		
		if(mHandler!= null){
			mHandler.post(new Runnable() {
				public void run() {
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = END_PROGRESS;
						msg.obj = mDestFile;
						msg.arg1 = option;
						msg.arg2 = mFileCount;
						msg.sendToTarget();
					}
				}
			});
		}
	}
	
		/**
		 * fileName and count are captured as finals, so each message shows the values from the
		 * moment of the call.
		 */
		private void updateFileName(final String fileName, final int count) {
				if(mHandler != null){
					mHandler.post(new Runnable() {
						public void run() {
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage();
								msg.what = UPDATE_FILENAME;
								msg.obj = fileName;
								msg.arg1 = count;
								msg.sendToTarget();
							}
						}
					});
				}
		}		
		
		/**
		 * Percent is computed on the handler's thread, e.g. 3,000,000 of 12,000,000 bytes gives
		 * 25; a total of zero or less sends 0 instead of dividing.
		 */
		private void updateProgress(final long size)
		{
				if(mHandler != null){
					mHandler.post(new Runnable() {
						public void run() {
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage();
								msg.what = PROGRESS_UPDATE;
								
								if(mFileSize <= 0)
									msg.arg1 = 0;
								else
									msg.arg1 = (int) ((size*100) / (mFileSize));
								
								msg.sendToTarget();
							}
						}
				});
				}	
			
		}
		
		/**
		 * Copies mOption before posting so the message carries the operation as it was at the
		 * failure, not the error code run sets right after.
		 */
		private void noSpaceDevice()
		{
					final int option = mOption;
					if(mHandler != null){
					mHandler.post(new Runnable() {
						public void run() {
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage();
								msg.what = NO_SPACE_LEFT;
								msg.arg1 = option;
								msg.sendToTarget();
							}
						}
				});
				}
		}
		
		/**
		 * Folder sizes come from the file manager, regular files from their length; other items
		 * add nothing.
		 */
		private long getFileSize(List<FileItem> list)
		{
			long  fileSize = 0;
			
			for(FileItem tmpItem : list){
				if(tmpItem.isDirectory()){
					fileSize += mGlobal.getFileManager().getDirSize(tmpItem.getFile().getAbsolutePath());
			}
				else if(tmpItem.getFile().isFile()){
					fileSize += tmpItem.getFile().length();
				}
			}
			
			return fileSize;
		}
		
		/**
		 * Closes the archive stream in every case, including exceptions.
		 */
		private int unzip(File zippedFile, File destDir, String charsetName) throws IOException {
				InputStream is = new FileInputStream(zippedFile);
				
				try {
					return unzip(is, destDir, charsetName);
				} finally {
					is.close();
				}
		}

		/**
		 * Cancels before reading if already stopped; names are decoded with charsetName, ignoring
		 * Unicode extra fields.
		 */
		private int unzip(InputStream is, File destDir, String charsetName) throws IOException {
				if (mStop) {
					return COMPRESSION_RETURN_CANCEL;
				} else {
					
					int nWritten;
					int bufCount = 0;

					byte[] buf = new byte[8192];
					ZipArchiveInputStream zis = new ZipArchiveInputStream(is, charsetName, false);
					ZipArchiveEntry entry;

					String name;
					File target;

					if (!destDir.exists()) {
						if (!destDir.mkdirs()) {
							zis.close();
							throw new IOException("Unable to create folder" + destDir);
						}
					}

					// The stop flag is checked once per entry, so the current file is written to
					// its end before cancelling.
					while ((entry = zis.getNextZipEntry()) != null && !mStop) {
						name = entry.getName();
						target = new File(destDir, name);

						// Canonical paths are compared, so entries resolving outside destDir, such
						// as ../x, are skipped without being counted.
						if (!isWithinDir(destDir, target)) {
							debug("entry outside of folder : " + name);
							continue;
						}

						mFileCount++;

						updateFileName(name, mFileCount);

						if (entry.isDirectory()) { // 디렉토리 라면
							target.mkdirs();

							debug("dir  : " + name);
						
						} else {
							// Missing parents are created only when the name contains the platform
							// separator; failing to create them aborts with an IOException.
							if (name.indexOf(File.separator) != -1) {
								File parentDir = target.getParentFile();
								if (!parentDir.exists()) {
									boolean bCreateDir = parentDir.mkdirs();
									if (!bCreateDir) {
										zis.close();
										throw new IOException("Unable to create folder" + target);
									}
								}
							}
							// An existing target makes createNewFile return false, so it is
							// deleted via the file manager and recreated.
							if(!target.createNewFile()){
								debug("createNewFile is faild : " + name);
								mGlobal.getFileManager().deleteTarget(target.getAbsolutePath());
								target.createNewFile();
							}
							// Entries whose target still is not a regular file are skipped.
							if(!target.isFile()) {
								debug("isFile is failed : " + name);
								continue;
							}
							
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));

							try {
								while (true) {
									nWritten = zis.read(buf);
								
									if (nWritten < 0)
										break;

									bos.write(buf, 0, nWritten);
									mUpdateSize += nWritten;
									// Reports on every third buffer of this call, 0, 3, 6 and so
									// on, to keep Handler traffic down.
									if(bufCount%3==0)
										updateProgress(mUpdateSize);
									bufCount++;
								}
							} finally {
								bos.close();
							}

							debug("file : " + name);
							
							// Hands each written file to a media scanner.
							new SingleMediaScanner(mGlobal, target.getAbsolutePath(), false);
							
						}
					}
					
					zis.close();
					return mStop ? COMPRESSION_RETURN_CANCEL : COMPRESSION_RETURN_SUCCESS;
				}
		}
		
		
		/**
		 * Creates or truncates destFile and adds readable items in order, stopping at the first
		 * non-success result or once the handler has been removed.
		 */
		private int zip (List<FileItem> fileList, File destFile, String charSetName, boolean includeSrc) throws IOException {
			int ret = COMPRESSION_RETURN_SUCCESS;
			
			if(!destFile.exists())
				destFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(destFile);
			ZipArchiveOutputStream zos = new ZipArchiveOutputStream(fos);
			
			for(FileItem tmpItem : fileList){
				if(tmpItem.canRead()){
					ret = zip(tmpItem.getFile(), zos, charSetName, includeSrc);
					
					if(ret != COMPRESSION_RETURN_SUCCESS)
						break;
				}
				
				if(mHandler == null)
					break;
			}
			
			zos.close();
			fos.close();
			
			return ret;
		}
		
	/**
	 * Walks src with a stack, writing one entry per folder and file. With includeSrc, names keep
	 * src's own name, e.g. root /sdcard and src /sdcard/Docs give Docs/ and Docs/a.txt; otherwise
	 * they are relative to src.
	 */
	private int zip(File src, ZipArchiveOutputStream zos, String charsetName, boolean includeSrc) throws IOException {
			if (mStop) {
				return COMPRESSION_RETURN_CANCEL;
			} else {
				int count, bufCount = 0;
				FileInputStream fis;
				File root;
				ZipArchiveEntry ze;
				File[] fs;
				zos.setEncoding(charsetName);
				byte[] buf = new byte[8192];
				Stack<File> stack = new Stack<File>();
				
				if (src.isDirectory()) { // 압축할 대상이 디렉토리이면 하위 구조 분석
					if (!includeSrc) {
						fs = src.listFiles();

						for (int index = 0; index < fs.length && !mStop; index++)
							stack.push(fs[index]);

						root = src;
					} else {
						stack.push(src);

						root = src.getParentFile();
					}
				} else { // 아니면 단순 추가
					stack.push(src);

					root = src.getParentFile();
				}

				File f;

				// With src pushed whole, files always sit below every folder on the stack, so all
				// folder entries are written depth first before any file entry.
				while (!stack.isEmpty() && !mStop) {
					f = stack.pop();
					String name = toPath(root, f);

					if (f.isDirectory()) { // 디렉토리 라면 (파일이 아닐경우)
						debug("dir  : " + name);
					
						fs = f.listFiles(); // 하위 파일 다시 저장

						// 디렉토리는 스택 위에, 파일은 스택 아래에 저장
						for (int index = 0; fs != null && index < fs.length; index++)
							if (fs[index].isDirectory()) {
								stack.push(fs[index]);
							} else {
								stack.add(0, fs[index]);
							}

						ze = new ZipArchiveEntry(name);
						zos.putArchiveEntry(ze);
					} else { // 파일이면
						mFileCount++;
						updateFileName(name, mFileCount);
						
						debug("file : " + name);
						
						ze = new ZipArchiveEntry(name);
						zos.putArchiveEntry(ze);
						fis = new FileInputStream(f);

						// Stopping ends the copy mid-file; the partial entry is still closed
						// below.
						while ((count = fis.read(buf, 0, buf.length)) >= 0 && !mStop)
						{
							zos.write(buf, 0, count);
							mUpdateSize += count;
							if(bufCount%3==0)
								updateProgress(mUpdateSize);
							bufCount++;
						}
						
						fis.close();
					}
					
					// Folder entries are closed without data.
					zos.closeArchiveEntry();
				}
			
			
			return mStop ? COMPRESSION_RETURN_CANCEL : COMPRESSION_RETURN_SUCCESS;
			}
		}


		/**
		 * The separator appended to the base keeps a sibling like /data/out2 from matching
		 * /data/out.
		 */
		private static boolean isWithinDir(File dir, File target) throws IOException {
			String base = dir.getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}

		/**
		 * Cuts root's absolute path off, uses '/' separators, drops a leading slash and adds a
		 * trailing one for folders, e.g. root /sdcard with /sdcard/Docs/a.txt gives Docs/a.txt.
		 */
		private String toPath(File root, File dir) {
				String path = dir.getAbsolutePath();
				
				path = path.substring(root.getAbsolutePath().length());
				path = path.replace(File.separatorChar, '/');
				
				if (path.startsWith("/"))
					path = path.substring(1);
				
				if (dir.isDirectory())
					if (!path.endsWith("/"))
						path += "/";
				
				return path;
		}
	
		/**
		 * While true, entry names and skips are printed to standard output.
		 */
		private static boolean debug = true;
		
	private static void debug(String msg) {
			if (debug) System.out.println(msg);
		}

		/**
		 * Internal results of zip and unzip, kept apart from the public outcome codes.
		 */
		private static final int COMPRESSION_RETURN_SUCCESS = 0;
		private static final int COMPRESSION_RETURN_CANCEL = 1;
}
