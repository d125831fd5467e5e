/*
 * Forward view of the graph for slot resolution: outgoing edges are the payload's forward edges,
 * and incoming edges are its predecessors.
 */
package selrovo;

class ForwardAdjacency extends SlotResolver {

  final Container graph;

  ForwardAdjacency(Container graph, TreeNode2[] nodes) {
    super(nodes);
    this.graph = graph;
  }

  @Override
  Edge[] outgoing(TreeNode2 node) {
     return TreeNode2.payloadOf(node).forwardEdges();
  }

  @Override
  Edge[] incoming(TreeNode2 node) {
     return TreeNode2.payloadOf(node).predecessors;
  }
}
