/*
 * Keeps one PL/SQL unit's metrics, read from the source object once at construction and then only
 * returned by the getters. FileMetric builds one of these for each unit in the file.
 */
package com.telroria.tvdcc.model;

import com.telroria.oracle.plsql.validation.Halstead;
import com.telroria.oracle.plsql.validation.PlsqlUnitMetric;

public class UnitMetric {
    
    private String name;  
    private int linesOfCode;
    private int linesOfComment;
    private int linesOfBlank;
    private int netLinesOfCode;
    /**
     * The start line is copied from the source and is not recomputed here.
     */
    private int startLine;
    private int statements;
    private int cyclomaticComplexity;

    /**
     * Only the reference is stored, so changes made through the Halstead object are seen by every
     * holder of it.
     */
    private Halstead halstead;
    private double mi;

    /**
     * The metric must be non-null, because every field is read from it.
     */
    public UnitMetric(PlsqlUnitMetric metric) {
      name = metric.getName();
      linesOfCode = metric.getLinesOfCode();
      linesOfComment = metric.getLinesOfComment();
      linesOfBlank = metric.getLinesOfBlank();
      netLinesOfCode = metric.getNetLinesOfCode();
      startLine = metric.getStartLine();
      statements = metric.getStatements();
      cyclomaticComplexity = metric.getCyclomaticComplexity();
      halstead = metric.getHalstead();
      mi = metric.getMI();
    }

    public String getName() {
      return name;
    }

    public int getLinesOfCode() {
      return linesOfCode;
    }

    public int getLinesOfComment() {
      return linesOfComment;
    }

    public int getLinesOfBlank() {
      return linesOfBlank;
    }

    public int getNetLinesOfCode() {
      return netLinesOfCode;
    }

    public int getStartLine() {
      return startLine;
    }

    public int getStatements() {
      return statements;
    }

    public int getCyclomaticComplexity() {
      return cyclomaticComplexity;
    }

    public Halstead getHalstead() {
      return halstead;
    }

    public double getMI() {
      return mi;
    }


}
