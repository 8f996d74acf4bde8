/*
 * Builds app folders under the external storage root: FutureDoctor/pictures, video, Log, HTML and
 * Temp. Each folder is created on first request, and its path is returned with a trailing
 * separator so a file name can be appended. deleteEmptyPath removes empty direct subfolders of a
 * folder, and getFastDFSConfPath returns an empty string.
 */
package com.example.utils;

import android.os.Environment;

import java.io.File;

public class FilePathUtil {
	private static final String FOLDER_NAME="FutureDoctor";
	/**
	 * 获取图像文件夹路径
	 * @return 返回图像文件夹路径
	 */
	public static String getPictureDirPath(){
		File SDFile = Environment.getExternalStorageDirectory();
		String path = SDFile.getAbsolutePath()+ File.separator + FOLDER_NAME + File.separator+"pictures";
		File tarFolder = new File(path);
	    if (tarFolder != null && !tarFolder.exists()) {
	    	tarFolder.mkdirs();
	    }
		// The trailing separator lets callers such as FastDFSUtils.downloadFile concatenate a file
		// name directly.
		return tarFolder.getPath() + File.separator;
	}
	/**
	 * 获取视频文件夹路径
	 * @return 返回视频文件夹路径
	 */
	public static String getVideoDirPath(){
		File SDFile = Environment.getExternalStorageDirectory();
		String path = SDFile.getAbsolutePath()+ File.separator+ FOLDER_NAME + File.separator+"video";
		File tarFolder = new File(path);
	    if (tarFolder != null && !tarFolder.exists()) {
	    	tarFolder.mkdirs();
	    }
		return tarFolder.getPath() + File.separator;
	}

	/**
	 * 获取日志文件夹路径
	 * @return 返回日志文件夹路径
	 */
	public static String getLogDirPath(){
		File SDFile = Environment.getExternalStorageDirectory();
		String path = SDFile.getAbsolutePath()+ File.separator+ FOLDER_NAME + File.separator+"Log";
		File tarFolder = new File(path);
	    if (tarFolder != null && !tarFolder.exists()) {
	    	tarFolder.mkdirs();
	    }
		return tarFolder.getPath() + File.separator;
	}
	/**
	 * 获取HTML文件夹路径
	 * @return 返回HTML文件夹路径
	 */
	public static String getHTMLDirPath(){
		File SDFile = Environment.getExternalStorageDirectory();
		String path = SDFile.getAbsolutePath()+ File.separator+ FOLDER_NAME + File.separator+"HTML";
		File tarFolder = new File(path);
	    if (tarFolder != null && !tarFolder.exists()) {
	    	tarFolder.mkdirs();
	    }
		return tarFolder.getPath() + File.separator;
	}

	/**
	 * 删除空目录
	 */
	public static void deleteEmptyPath(String path){
		// Checks only direct subfolders, one level deep. listFiles returns null when path is not a
		// readable directory, and the method then does nothing.
		File f=new File(path);
		File[] files=f.listFiles();
		if(files==null){
			return;
		}
		for(File ff: files){
			if(ff.isDirectory()){
				// A subfolder counts as empty when FileUtils.getFileList returns no entries for
				// it.
				if(FileUtils.getFileList(ff).size()==0){
					ff.delete();
				}
			}
		}
	}
	
	/**
	 * 获取缓存文件夹路径
	 * @return 返回缓存文件夹路径
	 */
	public static String getTempDirPath(){
		File SDFile = Environment.getExternalStorageDirectory();
		String path = SDFile.getAbsolutePath()+ File.separator + FOLDER_NAME + File.separator+"Temp";
		File tarFolder = new File(path);
		if (tarFolder != null && !tarFolder.exists()) {
			tarFolder.mkdirs();
		}
		return tarFolder.getPath() + File.separator;
	}

	public static String getFastDFSConfPath(){
		return "";
	}
}
