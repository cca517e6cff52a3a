/*
 * Contract that lets a caller give each implementing object an integer instance id.
 */
package mobi.callavex.ahome_test.api;

public interface MultiInstanceSupport {
    public void setInstanceId(int instanceId);
}
