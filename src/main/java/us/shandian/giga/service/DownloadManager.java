package us.shandian.giga.service;

import android.os.Handler;

import org.schabi.newpipe.streams.io.StoredFileHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import us.shandian.giga.get.DownloadMission;

/** The missions of the download service, newest first until sorted otherwise. In memory only. */
public class DownloadManager {
    public static final int SORT_BY_DATE = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_SIZE = 2;

    private final List<DownloadMission> missions = new ArrayList<>();
    /** The same missions newest first, never reordered: the order by date. */
    private final List<DownloadMission> byDate = new ArrayList<>();
    private final Handler handler;

    /** @param handler receives every mission's changes of state */
    DownloadManager(final Handler handler) {
        this.handler = handler;
    }

    public DownloadMission startMission(final String url, final StoredFileHelper storage,
                                        final char kind) {
        final DownloadMission mission = new DownloadMission(url, storage, kind, handler);
        missions.add(0, mission);
        byDate.add(0, mission);
        mission.start();
        return mission;
    }

    /** A copy of the missions in their current order. */
    public List<DownloadMission> getMissions() {
        return new ArrayList<>(missions);
    }

    /**
     * Pauses every running mission. A pause takes effect at once (the mission writes nothing
     * more), so there is nothing more that force could do: both values act alike.
     */
    public void pauseAllMissions(final boolean force) {
        for (final DownloadMission mission : missions) {
            mission.pause();
        }
    }

    /** Starts the paused missions again; failed ones are left as they are. */
    public void startAllMissions() {
        for (final DownloadMission mission : missions) {
            if (mission.state == DownloadMission.PAUSED) {
                mission.start();
            }
        }
    }

    /** Forgets the finished missions, and deletes their files too when asked. */
    public void forgetFinishedDownloads(final boolean deleteFiles) {
        final List<DownloadMission> finished = new ArrayList<>();
        for (final DownloadMission mission : missions) {
            if (mission.isFinished()) {
                finished.add(mission);
                if (deleteFiles) {
                    mission.storage.delete();
                }
            }
        }
        missions.removeAll(finished);
        byDate.removeAll(finished);
    }

    /** Orders the missions: newest first, by name A to Z, or largest first. */
    public void sortMissions(final int by) {
        switch (by) {
            case SORT_BY_NAME:
                missions.sort(Comparator.comparing(m -> m.storage.getName(),
                        String.CASE_INSENSITIVE_ORDER));
                break;
            case SORT_BY_SIZE:
                missions.sort(Comparator.comparingLong(DownloadMission::getSize).reversed());
                break;
            default:
                missions.sort(Comparator.comparingInt(byDate::indexOf));
                break;
        }
    }

    public boolean hasRunning() {
        return has(DownloadMission.RUNNING);
    }

    public boolean hasPaused() {
        return has(DownloadMission.PAUSED);
    }

    public boolean hasFinished() {
        return has(DownloadMission.FINISHED);
    }

    private boolean has(final int state) {
        for (final DownloadMission mission : missions) {
            if (mission.state == state) {
                return true;
            }
        }
        return false;
    }
}
