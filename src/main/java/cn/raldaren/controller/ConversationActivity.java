/*
 * Shows a conversation screen whose header title comes from its launch URI. It reads the targetId
 * and title query parameters, plus the conversation type named by the last path segment.
 */
package cn.raldaren.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.raldaren.R;

import io.rong.imlib.model.Conversation;

import java.util.Locale;

public class ConversationActivity extends FragmentActivity {

    private String mTargetId;
    private Conversation.ConversationType mConversationType;
    private String title;
    private String mTargetIds;
    private TextView titleTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_conversation);//加载会话界面。
        Intent intent = getIntent();

        // Without a data URI the screen stays up with an empty title.
        if (intent == null || intent.getData() == null)
            return;

        mTargetId = intent.getData().getQueryParameter("targetId");

        //获得当前会话类型
        mConversationType = Conversation.ConversationType.valueOf(intent.getData()
                .getLastPathSegment().toUpperCase(Locale.ROOT));

        title = intent.getData().getQueryParameter("title");
        titleTV = findViewById(R.id.conversation_title_bar_title);
        titleTV.setText(title);

    }

    public void onTitleBackClicked(View view) {
        onBackPressed();
    }
}
