/*
 * Gives every fragment the same helpers as BaseActivity by forwarding to the BaseApplication
 * instance: toasts, the unit base URL and configuration, global info and login history.
 * onCreateView hands inflation to xUtils, so subclasses supply their layout through @ContentView
 * and get views and click handlers injected. Permissions reuse the host activity's RxPermissions
 * when the host is a BaseActivity.
 */
package com.example.misrobot.futuredoctor.Base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.misrobot.futuredoctor.Bean.GlobalInfoBean;
import com.tbruyelle.rxpermissions.RxPermissions;

import org.xutils.x;

/**
 * 所有Fragment的基类：用xUtils注解加载界面，并提供与BaseActivity相同的公共功能。
 * initView、initData 由各Fragment在自己的 onViewCreated 中调用，基类不调用。
 */
public abstract class BaseFragment extends Fragment {

    private RxPermissions mPermissions = null;  // 权限设置相关

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void exceptionExitSave();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 将注解(@ContentView, @ViewInject, @Event)与Fragment关联，返回加载的界面
        return x.view().inject(this, inflater, container);
    }

    private BaseApplication getBaseApp() {
        return BaseApplication.getInstance();
    }

    public void showToast(String msg) {
        Context context = getActivity();
        // getActivity is null once the fragment is detached, e.g. when a request finishes after
        // the screen has closed; the toast then uses the application context instead.
        getBaseApp().showToast(context != null ? context : getBaseApp(), msg);
    }

    /**
     * @return 单位服务器的基础地址
     */
    public String getUrl() {
        return getBaseApp().getBasicUrl();
    }

    /**
     * @return 单位配置（Json），未保存过时为 null
     */
    public String getBasicConfInfo() {
        return getBaseApp().getBasicConfInfo();
    }

    public GlobalInfoBean getGlobalInfo() {
        return getBaseApp().getGlobalInfo();
    }

    public String[] getHistoryUserInfo() {
        return getBaseApp().getHistoryUserInfo();
    }

    public void setHistoryUserInfo(String[] userInfo) {
        getBaseApp().setHistoryUserInfo(userInfo);
    }

    /**
     * 获取RxPermissions对象：BaseActivity的使用其自身的实例
     */
    public RxPermissions getPermissions(Activity activity) {
        // Sharing the activity's instance means the fragment's and the activity's requests go
        // through one RxPermissions object.
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).getPermissions();
        }
        // For any other host, one instance is created on the first call and reused afterwards.
        if (mPermissions == null) {
            mPermissions = new RxPermissions(activity);
        }
        return mPermissions;
    }
}
