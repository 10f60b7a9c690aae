/*
 * Checks that NodeLabel equality and hash code depend on the name alone, whatever the type or
 * third constructor argument, while toString also shows the type.
 */
package org.apache.hadoop.hdfs.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class NodeLabelTest {

    @Test
    public void labelsAreEqualByName() {
        NodeLabel partition = new NodeLabel("gpu", NodeLabel.Type.PARTITION);
        NodeLabel constraint = new NodeLabel("gpu", NodeLabel.Type.CONSTRAINT, true);
        assertEquals(partition, constraint);
        assertEquals(partition.hashCode(), constraint.hashCode());
        assertNotEquals(partition, new NodeLabel("ssd", NodeLabel.Type.PARTITION));
        assertEquals("gpu(type=CONSTRAINT)", constraint.toString());
    }
}
