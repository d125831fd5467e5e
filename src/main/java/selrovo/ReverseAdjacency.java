/*
 * Reverse view of the graph for slot resolution: predecessors serve as outgoing edges and forward
 * edges as incoming ones, so the walk runs backwards.
 */
package selrovo;

class ReverseAdjacency extends SlotResolver {

  final Container graph;

  ReverseAdjacency(Container graph, TreeNode2[] nodes) {
    super(nodes);
    this.graph = graph;
  }

  @Override
  Edge[] outgoing(TreeNode2 node) {
     return TreeNode2.payloadOf(node).predecessors;
  }

  @Override
  Edge[] incoming(TreeNode2 node) {
     return TreeNode2.payloadOf(node).forwardEdges();
  }
}
