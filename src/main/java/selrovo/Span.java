package selrovo;

// Source end of a Link: a control-flow node.
interface Span {}
