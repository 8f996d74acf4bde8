package com.example.misrobot.futuredoctor.utils;

import android.support.v4.content.FileProvider;

/**
 * 学员注册拍照用的 FileProvider（authority com.zz.fileprovider，与文档/APK 用的 ${applicationId}.provider 同一路径表）。
 * 单独成类是因为 support 28 的 FileProvider 只认一个 authority：一个 provider 写两个时 attachInfo 会找不到自己的配置。
 */
public class PhotoFileProvider extends FileProvider {
}
