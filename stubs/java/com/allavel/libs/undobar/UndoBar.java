/*
 * Stand-in for the UndoBar library (com.allavel.libs.undobar), which is not served: a bar at the
 * bottom of the activity with the message and an undo button. Undo calls onUndo, the end of the
 * duration onHide, each with the token.
 */
package com.allavel.libs.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UndoBar {

    public interface Listener {
        void onHide(Parcelable token);

        void onUndo(Parcelable token);
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;
        private Listener listener;
        private Parcelable token;
        private long duration = 5000;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUndoToken(Parcelable token) {
            this.token = token;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public void show() {
            final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            final LinearLayout bar = new LinearLayout(activity);
            bar.setBackgroundColor(Color.argb(0xee, 0x22, 0x22, 0x22));
            bar.setGravity(Gravity.CENTER_VERTICAL);
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextColor(Color.WHITE);
            bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button undo = new Button(activity);
            undo.setText("Undo");
            bar.addView(undo);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            content.addView(bar, params);

            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable hide = new Runnable() {
                @Override
                public void run() {
                    if (bar.getParent() != null) {
                        content.removeView(bar);
                        if (listener != null) {
                            listener.onHide(token);
                        }
                    }
                }
            };
            undo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(hide);
                    content.removeView(bar);
                    if (listener != null) {
                        listener.onUndo(token);
                    }
                }
            });
            handler.postDelayed(hide, duration);
        }
    }
}
