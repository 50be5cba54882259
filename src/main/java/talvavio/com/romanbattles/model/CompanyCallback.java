/*
 * Callback interface that receives one Company per call to execute.
 */
package talvavio.com.romanbattles.model;

public interface CompanyCallback {
    void execute(Company company);
}
