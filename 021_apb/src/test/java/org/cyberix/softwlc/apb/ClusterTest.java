/*
 * Checks that notifications cross between two nodes. First startNode2 launches node 2, and its
 * cluster endpoint must report two members. Then an AP on each node subscribes to md-cluster. An
 * add sent through node 1 must reach node 2's AP as add-notify, and a del sent through node 2 must
 * reach node 1's AP as del-notify.
 */
package org.cyberix.softwlc.apb;

import static org.cyberix.softwlc.apb.ApClient.request;
import static org.cyberix.softwlc.apb.ApClient.subscribed;
import static org.cyberix.softwlc.apb.ApClient.user;
import static org.cyberix.softwlc.apb.ApbFixture.httpPort;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Two nodes in cluster mode (the second in its own JVM) pass notifications to each other's APs
 * through the reliable topic.
 */
@ExtendWith(ApbFixture.class)
class ClusterTest {

    @Test
    void nodesExchangeNotifications() throws Exception {
        int node2 = ApbFixture.startNode2();
        // The size is checked before any AP connects, so a lost notification cannot come from a
        // node that has not yet joined.
        assertEquals(2, new JSONObject(ApbFixture.get(node2, "/api/cluster").body()).getInt("clusterSize"));
        try (ApClient ap1 = subscribed(httpPort, "ap:c1", "md-cluster");
             ApClient ap2 = subscribed(node2, "ap:c2", "md-cluster")) {
            ap1.send(request("add-request", user("cc:cc:cc:cc:cc:01", "clustered", "md-cluster", 1, 2)));
            // The notification came through node 2's session, which shows the add was passed from
            // node 1.
            assertEquals("clustered", ap2.await("add-notify").getJSONArray("user").getJSONObject(0).getString("user-name"));

            // The reverse direction: the delete starts on node 2 and must surface on node 1's AP.
            ap2.send(request("del-request", user("cc:cc:cc:cc:cc:01", "clustered", "md-cluster", 1, 2)).put("reason", "forced"));
            assertEquals("cc:cc:cc:cc:cc:01", ap1.await("del-notify").getJSONArray("user").getJSONObject(0).getString("sta-mac"));
        }
    }
}
