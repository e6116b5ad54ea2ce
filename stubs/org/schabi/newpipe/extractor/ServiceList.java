package org.schabi.newpipe.extractor;

/**
 * Stand-in for the stream extractor library's service list (the library is not served here): the
 * one service the app names, with its id.
 */
public final class ServiceList {
    public static final Service YouTube = new Service(0);

    private ServiceList() {
    }

    public static final class Service {
        private final int serviceId;

        Service(final int serviceId) {
            this.serviceId = serviceId;
        }

        public int getServiceId() {
            return serviceId;
        }
    }
}
