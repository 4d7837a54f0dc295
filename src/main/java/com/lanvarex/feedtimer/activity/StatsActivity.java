/*
 * Shows a screen of three chart buttons that all share one click handler. Each click opens
 * ChartActivity and passes the clicked button's view id as the "chartId" extra, so the chart is
 * chosen from the id of whichever button was tapped.
 */
package com.lanvarex.feedtimer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanvarex.feedtimer.R;

import trikita.log.Log;

public class StatsActivity extends GeneralActivity implements View.OnClickListener {

    Button leftRightPieBtn;
    Button dailyRoutineBtn;
    Button avgInbtwBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(R.layout.stats);
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreateView");

        leftRightPieBtn = (Button)findViewById(R.id.feedingSourceChart);
        leftRightPieBtn.setOnClickListener(this);

        dailyRoutineBtn = (Button)findViewById(R.id.dailyRoutineChart);
        dailyRoutineBtn.setOnClickListener(this);

        avgInbtwBtn = (Button)findViewById(R.id.avgInbeetweenChart);
        avgInbtwBtn.setOnClickListener(this);
    }

    /**
     * Any view using this listener opens ChartActivity with its own id as the chart id.
     */
    @Override public void onClick(View view) {
        startActivity(new Intent(this, ChartActivity.class).putExtra("chartId", view.getId()));
    }
}
