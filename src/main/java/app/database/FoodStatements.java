package app.database;

/** TODO */
public class FoodStatements {
}
