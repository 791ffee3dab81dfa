/*
 * Opens the about activity and the common questions activity and checks rows of their
 * RecyclerViews. The first row shows the package's version name. The second row starts an intent
 * that wraps a SENDTO mail intent with the feedback subject. The sixth row starts CommonQuestions.
 * The questions list has one row per question, paired by index with its answer. row() forces a
 * layout so that view holders exist.
 */
package com.daldanor.azan.zikr.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about screen and the common questions it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * RecyclerView creates holders only during layout. Measuring with unspecified specs and laying
     * out at 480×3000 builds the rows that fit. A position outside that area has no holder, and
     * the dereference then throws NullPointerException.
     */
    private static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionAndRowsStartTheirScreens() {
        Context app = RuntimeEnvironment.getApplication();
        // The version is written into the package info Robolectric keeps for the app, so the
        // screen reads "2.5" when it is created next.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        about screen = Robolectric.buildActivity(about.class).setup().get();
        assertEquals("2.5", text(row(screen, R.id.list, 0), R.id.about_description));

        row(screen, R.id.list, 1).performClick();
        // The mail intent is wrapped in EXTRA_INTENT of the started intent, as a chooser carries
        // its target.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(screen.getString(R.string.feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Position 5 is the sixth row; each row() call lays the list out again, so row 5 is
        // reachable.
        row(screen, R.id.list, 5).performClick();
        assertEquals(CommonQuestions.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commonQuestionsPairQuestionsWithAnswers() {
        CommonQuestions screen = Robolectric.buildActivity(CommonQuestions.class).setup().get();
        // The two arrays pair by index, so question i's answer is answers[i].
        String[] questions = screen.getResources().getStringArray(R.array.questions_array);
        String[] answers = screen.getResources().getStringArray(R.array.answers_array);
        assertEquals(questions.length, ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount());
        // The last row is the one most likely to fall outside layout; 3000 pixels must be tall
        // enough for every row up to it.
        View last = row(screen, R.id.list, questions.length - 1);
        assertEquals(questions[questions.length - 1], text(last, R.id.question_title));
        assertEquals(answers[questions.length - 1], text(last, R.id.question_description));
    }
}
