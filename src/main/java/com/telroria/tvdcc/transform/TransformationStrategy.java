/*
 * Declares the single no-argument transform step that each strategy implements.
 */
package com.telroria.tvdcc.transform;

@SuppressWarnings("all")
public interface TransformationStrategy {
  public abstract void transform();
}
