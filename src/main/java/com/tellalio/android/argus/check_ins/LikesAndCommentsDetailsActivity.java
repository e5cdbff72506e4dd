/*
 * Shows the likes and comments of one check-in, identified only by the id put in its start intent,
 * as lines of formatted text in a single list. onCreate fills the list asynchronously: all likes
 * first, then all comments, in the order the server returns them. The send button posts the
 * trimmed comment text for the same id, appends the returned comment to the list and clears the
 * box. Failures of either request are handed to ExceptionHandlerResolver. Nothing is kept between
 * creations, so each onCreate loads the list from the server again.
 */
package com.tellalio.android.argus.check_ins;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CommentsAndLikesRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.NewCommentRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists who liked a check-in and its comments, loaded from the check-in's social endpoint; a
 * comment written in the box below is posted to it and added to the list.
 */
public class LikesAndCommentsDetailsActivity extends AppCompatActivity {

    private static final String CHECK_IN_ID_KEY = "CHECK_IN_ID_KEY";

    /**
     * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
     * from it; only the check-in's id travels in the intent.
     */
    public static void startFromCheckInDetails(ICheckIn checkIn) {
        Context context = ApplicationContextProvider.getApplicationContext();
        context.startActivity(new Intent(context, LikesAndCommentsDetailsActivity.class)
                .putExtra(CHECK_IN_ID_KEY, checkIn.getId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.community_likes_and_comments);
        setContentView(R.layout.activity_likes_and_comments);
        // One adapter holds both likes and comments as plain strings; the load callback and the
        // send button both add to it.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.likes_and_comments_list)).setAdapter(adapter);
        final EditText commentText = (EditText) findViewById(R.id.likes_and_comments_comment);
        findViewById(R.id.likes_and_comments_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = commentText.getText().toString().trim();
                // An empty or whitespace-only comment is not sent, and the box shows the hint text
                // as its error.
                if (comment.isEmpty()) {
                    commentText.setError(getString(R.string.community_comment_hint));
                    return;
                }
                // An empty tag list is sent, so comments posted here never carry tags.
                API.getInstance().asyncCallRequest(new NewCommentRequest(SessionController.getDefaultSession(), EndPointType.CHECK_IN,
                        getIntent().getStringExtra(CHECK_IN_ID_KEY), comment, new ArrayList<Tag>()), new API.OnAPIAsyncResponse<Comment>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<Comment> request, Comment response) {
                        // A new comment goes to the end of the list. The box is cleared only after
                        // the server accepts the comment, so a failed post keeps the text for
                        // another try.
                        adapter.add(getString(R.string.community_comment_format, response.getFrom().getPointerName(), response.getComment()));
                        commentText.setText(null);
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<Comment> request, APIException exception) {
                        ExceptionHandlerResolver.resolveApiFailure(LikesAndCommentsDetailsActivity.this, request, exception, null);
                    }
                });
            }
        });
        // This load runs independently of any send, so a comment posted before it returns can
        // appear above the loaded likes and comments, which are appended after it.
        API.getInstance().asyncCallRequest(new CommentsAndLikesRequest(SessionController.getDefaultSession(),
                        EndPointType.CHECK_IN, getIntent().getStringExtra(CHECK_IN_ID_KEY)),
                new API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<Pair<List<Like>, List<Comment>>> request,
                                                    Pair<List<Like>, List<Comment>> response) {
                        // Likes are added before comments, each formatted from the sender's
                        // pointer name.
                        for (Like like : response.first) {
                            adapter.add(getString(R.string.community_like_format, like.getFrom().getPointerName()));
                        }
                        for (Comment comment : response.second) {
                            adapter.add(getString(R.string.community_comment_format,
                                    comment.getFrom().getPointerName(), comment.getComment()));
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<Pair<List<Like>, List<Comment>>> request, APIException exception) {
                        ExceptionHandlerResolver.resolveApiFailure(LikesAndCommentsDetailsActivity.this, request, exception, null);
                    }
                });
    }
}
