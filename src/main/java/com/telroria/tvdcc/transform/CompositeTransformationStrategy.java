/*
 * Runs several transformation strategies as one: strategies given to addStrategy are kept in the
 * order added, and transform calls each of them in that order.
 */
package com.telroria.tvdcc.transform;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class CompositeTransformationStrategy implements TransformationStrategy {
  private List<TransformationStrategy> strategies = new ArrayList<TransformationStrategy>();
  
  public void addStrategy(final TransformationStrategy strategy) {
    this.strategies.add(strategy);
  }
  
  public void transform() {
    for (final TransformationStrategy strategy : strategies) {
    	strategy.transform();
    }
  }
}
