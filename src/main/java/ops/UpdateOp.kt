/*
 * An empty marker class with no state or behavior.
 */
package ops

class UpdateOp
