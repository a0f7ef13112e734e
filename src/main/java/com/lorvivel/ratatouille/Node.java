package com.lorvivel.ratatouille;

/**
 * A node the client hands the Ratatouille engine through RatatouilleClientCallback.getNodes.
 */
public class Node {
}
