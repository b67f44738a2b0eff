package com.zallador.metering.agent;

import com.zallador.metering.agent.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The usage measurement of a product: it runs its measures around each metered invocation and
 * writes one usage record (product, licence file, tenant and the value of each measure) to the
 * metering log when the invocation completes.
 */
public class UsageMeasurement {

    private static final Logger LOG = new Logger(UsageMeasurement.class);

    private final String product;
    private final String licenseFile;
    private final Measure[] measures;

    private UsageMeasurement(String product, String licenseFile, Measure[] measures) {
        this.product = product;
        this.licenseFile = licenseFile;
        this.measures = measures;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void start(String tenant) {
        for (Measure m : measures)
            m.start(tenant);
    }

    public void complete(String tenant) {
        StringBuilder record = new StringBuilder();
        record.append("product=").append(product).append(" licenseFile=").append(licenseFile)
                .append(" tenant=").append(tenant).append(" time=").append(System.currentTimeMillis());
        for (Measure m : measures)
            record.append(' ').append(m.getName()).append('=').append(m.complete(tenant));
        LOG.info(record.toString());
    }

    /** Builds a usage measurement. */
    public static class Builder {

        private String product;
        private String licenseFile;
        private final List<Measure> measures = new ArrayList<Measure>();

        public Builder forProduct(String product) {
            this.product = product;
            return this;
        }

        public Builder licenseFileInfo(String licenseFile) {
            this.licenseFile = licenseFile;
            return this;
        }

        public Builder measure(Measure[] m) {
            for (Measure x : m)
                measures.add(x);
            return this;
        }

        public UsageMeasurement build() {
            return new UsageMeasurement(product, licenseFile, measures.toArray(new Measure[measures.size()]));
        }
    }
}
