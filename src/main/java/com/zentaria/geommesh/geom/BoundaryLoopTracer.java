package com.zentaria.geommesh.geom;

import com.zentaria.util.methods.ArrayUtil;

/** Support for ordered construction of boundary loops. */
class BoundaryLoopTracer {

  private static final int[] EMPTY = {};
  private static final int NONE = -1;

  private final int index;
  private final double[][] coords;
  private final double[][] refDirs;
  private final int[][] vertexNeighbors;
  private final int[][] vertexEdges;

  /** Create a new boundary loop tracer.
   *
   * @param index The linear index of the current iteration.
   * @param coords The vertex coordinates.
   * @param refDirs The reference directions for the endpoint vertices.
   * @param vertexNeighbors The vertex neighbors.
   * @param vertexEdges The vertex-edge connectivity matrix.
   */
  BoundaryLoopTracer(int index,
		     double[][] coords,
		     double[][] refDirs,
		     int[][] vertexNeighbors,
		     int[][] vertexEdges) {
    this.index = index;
    this.coords = coords;
    this.refDirs = refDirs;
    this.vertexNeighbors = vertexNeighbors;
    this.vertexEdges = vertexEdges;
  }

  /** Check if this is the last index of the current iteration. */
  private boolean isLastIndex() {
    if (index == vertexNeighbors.length - 1) {
      return true;
    }
    else {
      return false;
    }
  }

  /** Order the vertices of the boundary loop. */
  int[] orderBoundary() {
    // Only the call made with the last index does any work; every earlier index gets EMPTY back.
    if (!isLastIndex()) {
      return EMPTY;
    }
    int[] endpoints = findEndpoints();
    if (endpoints.length==0) {
      return EMPTY;
    }
    // k1 is a position in endpoints, not a vertex. coords is read at vertex-1 because vertices are
    // 1-based.
    int k1 = nearestIndex(refDirs[0], endpoints);
    if (k1 == NONE) {
      return EMPTY;
    }
    int v1 = endpoints[k1];
    int[] edges1 = getEdges(v1);
    int e2;
    // A start vertex with two edges has two possible directions. The edge whose far entry lies
    // nearest refDirs[1] sets the direction.
    if (edges1.length == 2) {
      int[] adjacent = new int[edges1.length];
      for(int i=0; i<edges1.length; i++) {
	adjacent[i] = otherEdgeNeighbor(v1, edges1[i]);
	if(adjacent[i] == NONE) {
	  return EMPTY;
	}
      }
      int k2 = nearestIndex(refDirs[1], adjacent);
      if (k2 == NONE) {
	return EMPTY;
      }
      e2 = edges1[k2];
    }
    else if (edges1.length == 1) {
      // XXX: Make sure that v1 appears as endpoint in only one edge
      e2 = edges1[0];
    }
    else {
      // A start vertex with no edges, or with more than two, cannot begin a trace.
      return EMPTY;
    }
    int ve = e2;
    int vv = v1;
    // order is indexed by edge, and its value is the position along the loop, starting at 1. Edges
    // that are never reached stay 0.
    int[] order = new int[vertexCount()];
    for(int ii=1; ii < order.length; ii++) {
      order[ve] = ii;
      // Take care of the last index
      if(ii == order.length-1) {
	break;
      }
      // The walk alternates between crossing the current edge to the next vertex and taking that
      // vertex's other edge. Any entry without exactly two connections aborts with EMPTY.
      vv = otherEdgeNeighbor(vv, ve);
      if(vv == NONE) {
	return EMPTY;
      }
      else if(vv == v1) {
	break;
      }
      ve = otherNeighbor(vv, ve);
      if(ve == NONE) {
	return EMPTY;
      }
    }
    return order;
  }

  /** Get the number of vertices in the current iteration. */
  private int vertexCount() {
    return vertexNeighbors.length;
  }

  /** Get the other edge of a vertex that has exactly two edges.
   *
   * @param vertex The current vertex.
   * @param other An edge of the current vertex.
   */
  private int otherNeighbor(int vertex, int other) {
    int[] edges = getEdges(vertex);
    // NONE unless the vertex has exactly two edges.
    if (edges.length!=2) {
      return NONE;
    }
    for (int edge:edges) {
      if(edge!=other)
	return edge;
    }
    // Should not be reached
    return NONE;
  }

  /** Get the other neighbor of the given entry, for an entry that has only two neighbors.
   *
   * @param vertex The current vertex.
   * @param other The entry whose neighbors are searched.
   */
  private int otherEdgeNeighbor(int vertex, int other) {
    int[] neighbors = getNeighbors(other);
    if (neighbors.length!=2) {
      return NONE;
    }
    for (int neighbor:neighbors) {
      if(neighbor != vertex) {
	return neighbor;
      }
    }
    // Should not be reached
    return NONE;
  }

  /** Get the neighbor vertices for the given vertex. */
  private int[] getNeighbors(int vertex) {
    return vertexNeighbors[vertex];
  }

  /** Get the edges for the given vertex. */
  private int[] getEdges(int vertex) {
    return vertexEdges[vertex];
  }

  /** Index of the closest vertex to a given direction. */
  private int nearestIndex(double[] refDir, int[] endpoints) {
    // The strict comparison keeps the first of several equal distances. NONE is returned only when
    // no distance is below Double.MAX_VALUE, for example when endpoints is empty.
    double minDistance = Double.MAX_VALUE;
    int kMin = NONE;
    for(int jj=0; jj<endpoints.length; jj++) {
      double[] a = coords[endpoints[jj]-1]; // Vertex index is 1-based
      double[] d = ArrayUtil.subtract(refDir, a);
      double distance = ArrayUtil.norm(d);
      if(distance < minDistance) {
	minDistance = distance;
	kMin = jj;
      }
    }
    return kMin;
  }

  /** Find the edge endpoints.
   *
   * For an open curve this is the two endpoints; for a loop this is the
   * whole list of points.
   */
  private int[] findEndpoints() {
    int[] vertal = new int[2];
    int nEndpoints = 0;
    for(int ii=0; ii<vertexEdges.length; ii++) {
      // An endpoint is an entry with exactly one edge. A third endpoint, or a single one (which
      // reaches the final return), gives EMPTY.
      if(vertexEdges[ii].length==1) {
	if(nEndpoints >= 2) {
	  return EMPTY;
	}
	vertal[nEndpoints] = ii;
	nEndpoints += 1;
      }
    }
    if(nEndpoints==2) {
      return vertal;
    }
    else if(nEndpoints==0) {
      // With no endpoints every vertex is a candidate, one-based. For example, 4 entries give {1,
      // 2, 3}.
      vertal = new int[vertexEdges.length-1];
      for(int ii=0; ii<vertal.length; ii++) {
	vertal[ii] = ii+1; // one-based vertices
      }
      return vertal;
    }
    return EMPTY;
  }

}
