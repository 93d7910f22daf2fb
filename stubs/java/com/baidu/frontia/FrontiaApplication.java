/*
 * Stand-in for the Baidu Frontia SDK's FrontiaApplication, which is not available here.
 * A plain android.app.Application: the SDK's own start-up work has nothing to do without Baidu's servers.
 */
package com.baidu.frontia;

import android.app.Application;

/**
 * ClassName: FrontiaApplication <br>
 * Function: 百度 Frontia 的 Application 基类（替身，即 android.app.Application）. <br>
 */
public class FrontiaApplication extends Application {
}
