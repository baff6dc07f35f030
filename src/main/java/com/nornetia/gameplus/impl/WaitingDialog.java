/*
 * Shows a modal waiting dialog that animates a loading image and reports to a LoginCallback on
 * cancel or when a wait limit passes. show() starts two daemon timers whose tasks only post
 * messages to a main-looper Handler, so all view changes and callbacks run on the UI thread.
 * dismiss() and hide() cancel both timers. The wait limit is read from GamePlus.getLoadWaitTime()
 * in onCreate, which the first show() triggers before the close timer is scheduled.
 */
package com.nornetia.gameplus.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornetia.gameplus.GamePlus;
import com.nornetia.gameplus.callback.LoginCallback;
import com.nornetia.gameplus.util.ErrorCodeUtil;
import com.nornetia.gameplus.util.ResourceUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WaitingDialog extends Dialog implements View.OnClickListener
{

    public WaitingDialog(Context c, LoginCallback cb)
    {
        super(c);
        _playIndex = 1;
        TIMER_PERIOD = 100;
        CLOSE_TIMER_PERIOD = 150000;
        // The handler is bound to the main looper so timer threads can hand work to the UI thread.
        // LOADING_FLASH advances the animation and CLOSE_TIMER signals the timeout.
        mHandler = new Handler(Looper.getMainLooper()) {

            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                case LOADING_FLASH:
                    // advance the loading animation frame
                    try
                    {
                        // The frame cycles through 1 to 3. Starting from 1 it goes 2, 3, then 4,
                        // which exceeds DEFUALT_MAX and wraps back to 1.
                        _playIndex++;
                        if(_playIndex > DEFUALT_MAX || _playIndex < DEFUALT_MIN)
                            _playIndex = DEFUALT_INDEX;
                        // Builds a drawable name such as gl_loading02 and looks up its id at
                        // runtime. A missing resource or view is caught and only printed, so the
                        // animation timer keeps running.
                        int did = ResourceUtil.getDrawableId(_ctx, "gl_loading0" + _playIndex);
                        _loading_flash.setBackgroundResource(did);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    break;
                case CLOSE_TIMER:
                    // waiting timed out
                    if(_callback != null)
                        _callback.callback(Integer.valueOf("-10869630"), ErrorCodeUtil.getMessageByErrorCode("-10869630", ""), new HashMap<String, String>());
                    // After reporting, the dialog closes, which also stops both timers.
                    if(_close_timer != null)
                    {
                        _close_timer.cancel();
                        _close_timer = null;
                    }
                    dismiss();
                    break;
                default:
                    break;
                }
            }

        };
        _ctx = c;
        _callback = cb;
    }

    private void initView()
    {
        _loading_flash = (ImageView)findViewById(ResourceUtil.getId(_ctx, "loadingimg"));
        cancelBtn = (TextView)findViewById(ResourceUtil.getId(_ctx, "btn_cancel"));
        if(cancelBtn != null)
            cancelBtn.setOnClickListener(this);
        // Replaces the 150000 default. initView runs from onCreate during the first show(), so the
        // close schedule in show() uses this value.
        CLOSE_TIMER_PERIOD = GamePlus.getLoadWaitTime();
        System.out.println("initView close period=" + CLOSE_TIMER_PERIOD);
        setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                System.out.println("setOnKeyListener onKey keyCode" + keyCode);
                // Returning true consumes the back key so it cannot close the dialog, while all
                // other keys pass through.
                if(keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }

        });
        setCanceledOnTouchOutside(false);
    }

    public static void showUI(final Activity act, final LoginCallback callback)
    {
        // The dialog is created and shown on the UI thread. Each call makes a new, independent
        // dialog.
        act.runOnUiThread(new Runnable() {

            public void run()
            {
                new WaitingDialog(act, callback).show();
            }

        });
    }

    public void dismiss()
    {
        System.out.println("WaitingDialog dismiss");
        // The timers are cancelled and set to null so a later show() creates fresh ones, since a
        // cancelled Timer cannot schedule again.
        if(_loading_timer != null)
        {
            _loading_timer.cancel();
            _loading_timer = null;
        }
        if(_close_timer != null)
        {
            _close_timer.cancel();
            _close_timer = null;
        }
        super.dismiss();
    }

    public void hide()
    {
        System.out.println("WaitingDialog hide");
        super.hide();
        // Does the same cleanup as dismiss(), so a hidden dialog can be shown again with new
        // timers.
        if(_loading_timer != null)
        {
            _loading_timer.cancel();
            _loading_timer = null;
        }
        if(_close_timer != null)
        {
            _close_timer.cancel();
            _close_timer = null;
        }
    }

    public void onClick(View arg)
    {
        // Reports the cancel, then closes the dialog.
        if(arg.getId() == ResourceUtil.getId(_ctx, "btn_cancel"))
        {
            if(_callback != null)
                _callback.callback(Integer.valueOf("-10869629"), ErrorCodeUtil.getMessageByErrorCode("-10869629", ""), new HashMap<String, String>());
            dismiss();
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The title must be turned off before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(_ctx, "gl_login_waiting_dlg"));
        initView();
    }

    public void show()
    {
        System.out.println("WaitingDialog show");
        super.show();
        // Timer(true) runs on a daemon thread. The animation task repeats every TIMER_PERIOD (100
        // ms) after a 100 ms delay.
        if(_loading_timer == null)
            _loading_timer = new Timer(true);
        _loading_timer.schedule(new TimerTask() {

            public void run()
            {
                Message msg = new Message();
                msg.what = LOADING_FLASH;
                mHandler.sendMessage(msg);
            }

        }, TIMER_PERIOD, TIMER_PERIOD);
        if(_close_timer == null)
            _close_timer = new Timer(true);
        // This task runs once, CLOSE_TIMER_PERIOD milliseconds after show().
        _close_timer.schedule(new TimerTask() {

            public void run()
            {
                System.out.println("_close_timer run");
                Message msg = new Message();
                msg.what = CLOSE_TIMER;
                mHandler.sendMessage(msg);
            }

        }, CLOSE_TIMER_PERIOD);
    }

    private final int CLOSE_TIMER = 30;
    private final int LOADING_FLASH = 20;
    private final int DEFUALT_INDEX = 1;
    private final int DEFUALT_MIN = 1;
    private final int DEFUALT_MAX = 3;
    /**
     * Holds the current animation frame, which the handler keeps between DEFUALT_MIN and
     * DEFUALT_MAX.
     */
    private int _playIndex;
    private int TIMER_PERIOD;
    /**
     * Time in milliseconds before the timeout message is sent.
     */
    private int CLOSE_TIMER_PERIOD;
    private LoginCallback _callback;
    /**
     * Null whenever stopped; show() tests for null to decide whether to create a new timer.
     */
    private Timer _loading_timer;
    private Timer _close_timer;
    private Context _ctx;
    private ImageView _loading_flash;
    private TextView cancelBtn;
    protected Handler mHandler;

}
