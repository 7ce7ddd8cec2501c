/*
 * Application entry point whose constructor gives Tinker its flags, the delegate class name and
 * the loader class name.
 */
package com.welrovex.jdxk.tinker;

import com.tencent.tinker.loader.app.TinkerApplication;

public class MyTinkerApplication extends TinkerApplication {
    public MyTinkerApplication(){
        super(7,"com.welrovex.jdxk.MyApplication",
                "com.tencent.tinker.loader.TinkerLoader",false);
    }
}
