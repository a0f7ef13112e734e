package app.database;

/** TODO */
public class MedicationRepository {
}
