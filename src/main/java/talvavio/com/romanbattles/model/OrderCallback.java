/*
 * Serializable callback that receives a Company.CompanyOrder value to carry out.
 */
package talvavio.com.romanbattles.model;

import java.io.Serializable;

public interface OrderCallback extends Serializable {
    void execute(Company.CompanyOrder orderEnum);
}
