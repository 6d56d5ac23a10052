/* Stand-in for the platform's ISV (developer) service: the developer id comes from "kd.isv.id". */
package kd.bos.isv;

public final class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv.id", ""));
    }

    public static class ISVInfo {

        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
