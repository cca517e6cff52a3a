/*
 * Single-method callback contract that implementing classes receive through onDestory.
 */
package mobi.callavex.ahome_test.api;

public interface LifeCycleSupport {
    public void onDestory();

}
