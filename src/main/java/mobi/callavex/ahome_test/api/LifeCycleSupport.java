package mobi.callavex.ahome_test.api;

public interface LifeCycleSupport {
    /**
     * Implementations must declare this exact name, onDestory, to satisfy the interface.
     */
    public void onDestory();

}
