/*
 * Single-method callback contract; implementers run one parameterless action through perform.
 */
package app.fendaria;

public interface Action {
    void perform();
}
