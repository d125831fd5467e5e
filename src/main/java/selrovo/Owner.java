package selrovo;

// Owning record a PriorityItem may be linked to.
class Owner {}
