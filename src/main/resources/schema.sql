CREATE TABLE IF NOT EXISTS license_bucket (
    id TEXT PRIMARY KEY DEFAULT gen_random_uuid(),
    subject TEXT,
    product_name TEXT,
    product_id INTEGER,
    license_type TEXT,
    issued_date TEXT,
    valid_date TEXT,
    quantity BIGINT,
    identifier TEXT,
    signature TEXT,
    max_of_usage BIGINT,
    name TEXT,
    identifier_index INTEGER,
    jfmc_info_service_id TEXT,
    jfmc_info_url TEXT,
    split_parent_id TEXT REFERENCES license_bucket (id)
);

CREATE TABLE IF NOT EXISTS managed_license (
    id TEXT PRIMARY KEY DEFAULT gen_random_uuid(),
    bucket_id TEXT NOT NULL REFERENCES license_bucket (id),
    license_key TEXT,
    license_hash TEXT,
    instance_name TEXT,
    state TEXT
);
