package selrovo;

// Marker interface of the control-flow walkers.
interface BlockAnalyzer {}
