/*
 * Checks strongly connected components on a five-node graph. The cycle 1, 2, 3 collapses into one
 * component, and components are numbered in the order they complete.
 */
package kd.fi.cal.business.autosort.tarjan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TarjanSortEngineTest {

    @Test
    void cycleIsOneComponentAndComponentsCompleteInReverseTopologicalOrder() {
        // 1 -> 2 -> 3 -> 1 is a cycle; 3 -> 4 leaves it; 5 stands alone.
        TarjanSortEngine engine = new TarjanSortEngine(5, 4);
        engine.addEdge(1, 2);
        engine.addEdge(2, 3);
        engine.addEdge(3, 1);
        engine.addEdge(3, 4);
        engine.solve();

        // The three components are {1,2,3}, {4} and the edgeless node 5, so solve must also visit
        // nodes that have no edges.
        assertEquals(3, engine.getSccCount());
        int cycle = engine.getSccOf(1);
        assertEquals(cycle, engine.getSccOf(2));
        assertEquals(cycle, engine.getSccOf(3));
        assertEquals(Set.of(1, 2, 3), new HashSet<>(engine.getSccNodes(cycle)));
        // 4 is reached from the cycle, so its component completes first.
        assertEquals(1, engine.getSccOf(4));
    }
}
