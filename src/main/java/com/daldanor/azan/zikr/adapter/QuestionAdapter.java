/*
 * Shows common questions with their answers from two string-array resources, pairing entries by
 * index. The row count comes from the questions array, so the answers array needs at least as many
 * entries or binding throws. The context is used only to read the arrays and is not kept.
 */
package com.daldanor.azan.zikr.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.R;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionHolder> {
    private String[] questions, answers;

    public QuestionAdapter(Context context) {
        questions = context.getResources().getStringArray(R.array.questions_array);
        answers = context.getResources().getStringArray(R.array.answers_array);
    }

    @Override
    public QuestionHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflate the layout view you have created for the list rows here

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.common_question, parent, false);

        return new QuestionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionHolder holder, final int position) {

        // Question and answer are taken from the same index.
        holder.title.setText(questions[position]);
        holder.description.setText(answers[position]);
    }

    @Override
    public int getItemCount() {
        return questions.length;
    }

    class QuestionHolder extends RecyclerView.ViewHolder {
        TextView title, description;

        QuestionHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.question_title);
            description = itemView.findViewById(R.id.question_description);
        }
    }
}
