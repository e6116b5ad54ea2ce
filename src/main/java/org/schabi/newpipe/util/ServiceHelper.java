package org.schabi.newpipe.util;

import android.content.Context;

import org.schabi.newpipe.extractor.ServiceList;

public final class ServiceHelper {
    private ServiceHelper() {
    }

    /** The service searches go to. The app knows one service. */
    public static int getSelectedServiceId(final Context context) {
        return ServiceList.YouTube.getServiceId();
    }
}
