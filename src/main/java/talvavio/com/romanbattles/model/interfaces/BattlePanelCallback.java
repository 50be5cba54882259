/*
 * Serializable object that hands back a BattlePanel instance.
 */
package talvavio.com.romanbattles.model.interfaces;

import java.io.Serializable;

import talvavio.com.romanbattles.BattlePanel;

public interface BattlePanelCallback extends Serializable {

    public BattlePanel getPanel();

}
