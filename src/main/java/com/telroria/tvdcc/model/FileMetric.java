/*
 * Copies a file's SQL*Plus metrics into its own fields once, when the object is built, and wraps
 * each PL/SQL unit metric in a UnitMetric. The source object is read only in the constructor, so
 * the primitive values kept here do not follow later changes to it.
 * AbstractIssuePrinterStrategy.endResource reads these getters to add up per-file counts, keep the
 * largest maximums and keep the smallest MI across all files.
 */
package com.telroria.tvdcc.model;

import com.telroria.oracle.plsql.validation.PlsqlUnitMetric;
import com.telroria.oracle.sqlplus.validation.SQLPLUSFileMetric;

import java.util.ArrayList;
import java.util.List;

public class FileMetric {


  /**
   * Filled only in the constructor, in the order the source returns its unit metrics;
   * getUnitMetrics hands out this same list, so changes a caller makes to it show up here.
   */
  private ArrayList<UnitMetric> unitMetrics = new ArrayList<UnitMetric>();

  private int commands;
  private int lines;
  private int netLines;
  private int commentLines;
  private int blankLines;
  private int bytes;
  /**
   * The three per-file extremes are taken as given; the printer merges them across files by
   * keeping the larger maximums and the smaller minimum.
   */
  private int maxCyclomaticComplexity;
  private double maxHalsteadVolume;
  private double minMI;

  /**
   * The averages are stored as given and are not recomputed from unitMetrics.
   */
  private double avgLinesOfCode;
  private double avgLinesOfComment;
  private double avgCyclomaticComplexity;
  private double avgHalsteadVolume;
  private double avgMI;

  private int statements;

  /**
   * The metric must be non-null, because every field is read from it.
   */
  public FileMetric(SQLPLUSFileMetric metric) {
    commands = metric.getCommands();
    lines = metric.getLines();
    netLines = metric.getNetLines();
    commentLines = metric.getCommentLines();
    blankLines = metric.getBlankLines();
    bytes = metric.getBytes();
    maxCyclomaticComplexity = metric.getMaxCyclomaticComplexity();
    maxHalsteadVolume = metric.getMaxHalsteadVolume();
    minMI = metric.getMinMI();
    avgLinesOfCode = metric.getAvgLinesOfCode();
    avgLinesOfComment = metric.getAvgLinesOfComment();
    avgCyclomaticComplexity = metric.getAvgCyclomaticComplexity();
    avgHalsteadVolume = metric.getAvgHalsteadVolume();
    avgMI = metric.getAvgMI();
    statements = metric.getStatements();


    for (PlsqlUnitMetric unitMetric : metric.getUnitMetrics()) {
      unitMetrics.add(new UnitMetric(unitMetric));
    }
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public List<UnitMetric> getUnitMetrics() {
    return unitMetrics;
  }

  public int getCommands() {
    return commands;
  }

  public int getLines() {
    return lines;
  }

  public int getNetLines() {
    return netLines;
  }

  public int getCommentLines() {
    return commentLines;
  }

  public int getBlankLines() {
    return blankLines;
  }

  public int getBytes() {
    return bytes;
  }

  public int getMaxCyclomaticComplexity() {
    return maxCyclomaticComplexity;
  }

  public double getMaxHalsteadVolume() {
    return maxHalsteadVolume;
  }

  public double getMinMI() {
    return minMI;
  }

  public double getAvgLinesOfCode() {
    return avgLinesOfCode;
  }

  public double getAvgLinesOfComment() {
    return avgLinesOfComment;
  }

  public double getAvgCyclomaticComplexity() {
    return avgCyclomaticComplexity;
  }

  public double getAvgHalsteadVolume() {
    return avgHalsteadVolume;
  }

  public double getAvgMI() {
    return avgMI;
  }

  public int getStatements() {
    return statements;
  }


}
