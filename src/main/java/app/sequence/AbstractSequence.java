/*
 * Empty abstract base extending SupportBase, inherited by SequenceUtils.
 */
package app.sequence;

import app.support.SupportBase;

public abstract class AbstractSequence extends SupportBase {
}
