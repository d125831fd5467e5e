package selrovo;

class ReverseAdjacency extends SlotResolver {

  final Container graph;

  ReverseAdjacency(Container graph, TreeNode2[] nodes) {
    super(nodes);
    this.graph = graph;
  }

  @Override
  Edge[] listTypes(TreeNode2 node) {
     return TreeNode2.payloadOf(node).backwardEdges;
  }

  @Override
  Edge[] listSlots(TreeNode2 node) {
     return TreeNode2.payloadOf(node).forwardEdges();
  }
}
