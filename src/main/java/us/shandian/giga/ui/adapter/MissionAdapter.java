package us.shandian.giga.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import us.shandian.giga.get.DownloadMission;
import us.shandian.giga.service.DownloadManager;
import vidcombo.video.downloader.R;

/**
 * The rows of the download manager's missions that pass the filter ('*' all, 'v' videos,
 * 'a' audio). As a mission event listener it follows every change of state; progress is read
 * again every second while resumed, or at once through forceUpdate. It also keeps the empty view
 * and the clear, start and pause menu items in step with the missions.
 */
public class MissionAdapter extends RecyclerView.Adapter<MissionAdapter.ViewHolder>
        implements Handler.Callback {
    private static final long UPDATE_INTERVAL_MS = 1000;

    /** Asks the user for a new place for a mission whose storage can't be written. */
    public interface RecoverHelper {
        void tryRecover(DownloadMission mission);
    }

    private final Context context;
    private final DownloadManager manager;
    private final View emptyView;
    private final View list;
    private final List<DownloadMission> shown = new ArrayList<>();
    private final Handler updater = new Handler(Looper.getMainLooper());
    private final Runnable update = this::updateTick;
    private char filter = '*';
    private RecoverHelper recover;
    private MenuItem clear;
    private MenuItem start;
    private MenuItem pause;

    /** @param root the screen holding the list (R.id.mission_recycler) */
    public MissionAdapter(final Context context, final DownloadManager manager,
                          final View emptyView, final View root) {
        this.context = context;
        this.manager = manager;
        this.emptyView = emptyView;
        this.list = root.findViewById(R.id.mission_recycler);
        applyChanges();
        onResume();
    }

    public void setRecover(final RecoverHelper recover) {
        this.recover = recover;
    }

    public void setFilter(final char filter) {
        this.filter = filter;
        applyChanges();
    }

    /** Rows have one layout, a list row; there is no grid to switch to. */
    public void setLinear(final boolean linear) {
    }

    public void setClearButton(final MenuItem clearButton) {
        clear = clearButton;
        checkMasterButtonsVisibility();
    }

    public void setMasterButtons(final MenuItem startButton, final MenuItem pauseButton) {
        start = startButton;
        pause = pauseButton;
        checkMasterButtonsVisibility();
    }

    /** Clear shows while a mission is finished, start while one is paused, pause while one runs. */
    public void checkMasterButtonsVisibility() {
        if (clear != null) {
            clear.setVisible(manager.hasFinished());
        }
        if (start != null && pause != null) {
            start.setVisible(manager.hasPaused());
            pause.setVisible(manager.hasRunning());
        }
    }

    /** Reads the manager's missions again (which, and in what order) through the filter. */
    public void applyChanges() {
        shown.clear();
        for (final DownloadMission mission : manager.getMissions()) {
            if (filter == '*' || mission.kind == filter) {
                shown.add(mission);
            }
        }
        notifyDataSetChanged();
        final boolean empty = shown.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        list.setVisibility(empty ? View.GONE : View.VISIBLE);
        checkMasterButtonsVisibility();
    }

    /** Shows every row's progress and state as they are now. */
    public void forceUpdate() {
        notifyItemRangeChanged(0, shown.size());
    }

    /** Shows the rows and the menu items after missions changed state. */
    public void refreshMissionItems() {
        forceUpdate();
        checkMasterButtonsVisibility();
    }

    /** Forgets the finished missions, deleting their files too when asked. */
    public void clearFinishedDownloads(final boolean deleteFiles) {
        manager.forgetFinishedDownloads(deleteFiles);
        applyChanges();
    }

    /** Starts again a mission that was given a new storage. */
    public void recoverMission(final DownloadMission mission) {
        mission.start();
        applyChanges();
    }

    public void onPaused() {
        updater.removeCallbacks(update);
    }

    public void onResume() {
        updater.removeCallbacks(update);
        updater.postDelayed(update, UPDATE_INTERVAL_MS);
    }

    public void onDestroy() {
        updater.removeCallbacks(update);
    }

    private void updateTick() {
        forceUpdate();
        updater.postDelayed(update, UPDATE_INTERVAL_MS);
    }

    @Override
    public boolean handleMessage(@NonNull final Message message) {
        applyChanges();
        final DownloadMission mission = (DownloadMission) message.obj;
        if (message.what == DownloadMission.ERROR
                && mission.errorCode == DownloadMission.ERROR_STORAGE && recover != null) {
            recover.tryRecover(mission);
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_mission, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final DownloadMission mission = shown.get(position);
        final long length = mission.length;
        final int percent = length > 0 ? (int) (mission.done * 100 / length) : 0;
        final String done = Formatter.formatShortFileSize(context, mission.done);
        holder.name.setText(mission.storage.getName());
        holder.progress.setProgress(mission.isFinished() ? 100 : percent);
        switch (mission.state) {
            case DownloadMission.RUNNING:
                holder.status.setText(context.getString(R.string.mission_running, percent, done));
                break;
            case DownloadMission.PAUSED:
                holder.status.setText(context.getString(R.string.mission_paused, percent, done));
                break;
            case DownloadMission.FINISHED:
                holder.status.setText(context.getString(R.string.mission_finished, done));
                break;
            default:
                holder.status.setText(mission.errorCode == DownloadMission.ERROR_STORAGE
                        ? R.string.mission_error_storage : R.string.mission_error_http);
                break;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final ProgressBar progress;

        ViewHolder(final View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_name);
            status = itemView.findViewById(R.id.item_status);
            progress = itemView.findViewById(R.id.item_progress);
        }
    }
}
