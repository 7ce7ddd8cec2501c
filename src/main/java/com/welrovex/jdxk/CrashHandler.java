/*
 * Records uncaught exceptions as text files. install remembers the existing default handler,
 * installs this singleton in its place and caches in AppConfig whether external storage is
 * mounted. On a crash the stack trace is written to an "Unhandled" folder under the log directory
 * when storage and permission allow. A saved log ends the process directly; otherwise the
 * remembered handler takes over.
 */
package com.welrovex.jdxk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.welrovex.jdxk.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
/**
 * 实现{@link Thread.UncaughtExceptionHandler}接口的全局异常处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    /** 系统默认的异常处理 */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Month-day-hour-minute-second with no year, so two crashes in the same second share one file
     * name, and FileWriter overwrites the earlier file.
     */
    private DateFormat fileNameFormat;

    private static CrashHandler INSTANCE = new CrashHandler();

    private CrashHandler()
    {
        fileNameFormat = new SimpleDateFormat("MM-dd-HH-mm-ss");
    }

    /** 获取实例，单例模式 */
    public static CrashHandler getInstance()
    {
        return INSTANCE;
    }

    public void install()
    {
        // Storage state is sampled once here; later mounts or unmounts are not seen by
        // saveCrashLog.
        AppConfig.isExternalStorageEnabled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 捕获异常回调方法
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Delegates only when nothing was saved and a previous handler exists; after a saved log,
        // or with no previous handler, the process kills itself, with exit(1) as a fallback.
        if (!saveCrashLog(ex) && defaultHandler != null)
        {
            defaultHandler.uncaughtException(thread, ex);
        }
        else
        {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * 保存错误日志
     */
    private boolean saveCrashLog(Throwable ex)
    {
        if (ex == null)
        {
            return false;
        }
        PrintWriter printWriter = null;
        BufferedWriter write = null;
        try
        {
            Date date = new Date(System.currentTimeMillis());
            String fileName = fileNameFormat.format(date);
            String url = FileUtils.getLogDir().getAbsolutePath();
            if (TextUtils.isEmpty(url)) return false;
            // Any permission result other than PERMISSION_DENIED counts as granted.
            if (AppConfig.isExternalStorageEnabled
                    && ContextCompat.checkSelfPermission(MyApplication
                    .getInstance().getApplication(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)
            {
                url += (File.separator + "Unhandled");
                File file = new File(url);
                if (!file.exists()) file.mkdirs();
                String tmpUrl = url + File.separator + fileName + ".txt";
                file = new File(tmpUrl);
                if (!file.exists()) file.createNewFile();
                Writer writer = new StringWriter();
                printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);
                String value = writer.toString();
                write = new BufferedWriter(new FileWriter(tmpUrl));
                // The text is only buffered here; flush and close run in the finally block, which
                // completes before true reaches the caller.
                write.write(value);
                return true;
            }
            // False is returned when external storage is disabled or permission is missing and
            // nothing was written, so the default handler runs.
            return false;

        }
        catch (Exception e)
        {

        }
        finally
        {
            try
            {
                if (write != null)
                {
                    write.flush();
                    write.close();
                }
                if (printWriter != null)
                {
                    printWriter.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached after an exception in the try block, which is swallowed, so the crash goes to
        // the default handler.
        return false;
    }
}
