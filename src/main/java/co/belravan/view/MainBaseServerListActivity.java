/*
 * Opens a server list page backed by the shared ServerListPage. A select_position extra of 0 or
 * more picks that entry from HostManager's server list as the page's data before onPageCreate. A
 * missing extra defaults to -1 and leaves the data unchanged. An index past the end of the list
 * throws, and the page finishes.
 */
package co.belravan.view;

import android.content.Intent;
import android.os.Bundle;

import app.core.server.ServerNode;
import app.home.ServerListPage;
import app.manager.HostManager;

public class MainBaseServerListActivity extends BaseActivity {

    private ServerListPage serverListController = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intentData = getIntent();
            int extra_index = intentData.getIntExtra("select_position", -1);
            this.serverListController = ServerListPage.getInstance();
            if (extra_index >= 0) {
                this.serverListController.setServerData(HostManager.getInstance().getServers().get(extra_index));
            }
            this.serverListController.onPageCreate(this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }


}
