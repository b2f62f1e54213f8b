/*
 * Base activity that applies a shared theme, owns a single-thread executor for background work,
 * exposes a DataSynchronizer built over itself, and hands options-menu selections to MenuHandler.
 * The executor is shut down on pause, stop and destroy, and a fresh one is made on resume. Tasks
 * sent through getRunner after onPause and before the next onResume are therefore refused by a
 * shut-down executor. Subclasses must call super.onCreate before they use runner or
 * dataSynchronizer.
 */
package tz.co.ewallet.hedhi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tz.co.ewallet.hedhi.common.DataSynchronizer;
import tz.co.ewallet.hedhi.common.interfaces.OnlineDataListener;

abstract public class Hedhi extends AppCompatActivity implements OnlineDataListener {

    /**
     * Static, so a new value applies to every activity created after it is set, not to ones
     * already showing.
     */
    public static int theme = R.style.low;
    protected DataSynchronizer dataSynchronizer;
    protected ExecutorService runner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that views inflated during creation already use the chosen
        // style.
        setTheme(theme);
        super.onCreate(savedInstanceState);
        runner = Executors.newSingleThreadExecutor();

        this.dataSynchronizer = new DataSynchronizer(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        runner.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A new handler is made for each selection, and it reports every item as handled.
        return new MenuHandler(this).handle(item);
    }

    @Override
    public DataSynchronizer getDataSynchronizer() {
        return this.dataSynchronizer;
    }

    @Override
    protected void onDestroy() {
        runner.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        runner.shutdown();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A shut-down executor takes no new tasks, so the one closed in onPause is replaced rather
        // than reused.
        runner = Executors.newSingleThreadExecutor();
    }

    public ExecutorService getRunner() {
        return runner;
    }
}
