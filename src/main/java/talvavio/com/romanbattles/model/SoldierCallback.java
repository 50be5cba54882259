/*
 * Single-method callback that receives one soldier to act on.
 */
package talvavio.com.romanbattles.model;

public interface SoldierCallback {
	public void execute(SoldierBase soldierBase);
}
