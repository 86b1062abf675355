/*
 * Holds client session statistics under a statistics root as twenty InnerElementString-wrapped
 * strings, and converts between them and XTCIClientData.Statistics. The copy constructor wraps
 * each non-null value of a Statistics object, and asStatistics unwraps them back; a null field
 * stays null in both directions. The typed setters turn raw numbers, byte sizes, dates and screen
 * dimensions into fixed text formats before wrapping them. The constructor applies none of these
 * formats and copies strings as given. equals and hashCode compare and fold all twenty fields.
 */
package de.brilaro.cewe.xtci.model;

import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Root(name = "statistics")
public class SessionStatistics implements Serializable {

    /**
     * The pattern has no zone or offset, and SimpleDateFormat uses the JVM default time zone. The
     * same instant therefore prints differently on machines in different zones, and the text
     * carries no hint of which zone was used.
     */
    private static final String DF = "yyyy-MM-dd'T'HH:mm:ss";

    @Element(order = 1)
    private InnerElementString software_source;
    @Element(order = 2)
    private InnerElementString distribution_channel;
    @Element(order = 3)
    private InnerElementString device;
    @Element(order = 4)
    private InnerElementString os;
    @Element(order = 5)
    private InnerElementString os_version;
    @Element(order = 6)
    private InnerElementString os_arch;
    @Element(order = 7)
    private InnerElementString client_arch;
    @Element(order = 8)
    private InnerElementString screen_resolution;
    @Element(order = 11)
    private InnerElementString cpu_name;
    @Element(order = 12)
    private InnerElementString cpu_cores;
    @Element(order = 13)
    private InnerElementString cpu_speed;
    @Element(order = 14)
    private InnerElementString ram;
    @Element(order = 15)
    private InnerElementString free_diskspace;
    @Element(order = 16)
    private InnerElementString startup_counter;
    @Element(order = 17)
    private InnerElementString shutdown_counter;
    @Element(order = 18)
    private InnerElementString install_date;
    @Element(order = 19)
    private InnerElementString last_update;
    /**
     * Declared after last_update, but numbered 9 and 10, so by order number screen_points and
     * screen_dpi fall between screen_resolution (8) and cpu_name (11).
     */
    @Element(order = 9)
    private InnerElementString screen_points;
    @Element(order = 10)
    private InnerElementString screen_dpi;
    @Element(order = 20)
    private InnerElementString affiliate_id;

    public SessionStatistics() {
    }

    /**
     * A null argument leaves every field null. Otherwise each non-null value is wrapped verbatim,
     * so values skip the setters' formatting; for example, client arch is not lowercased here.
     */
    public SessionStatistics(XTCIClientData.Statistics statisticsGet) {
        if (statisticsGet != null) {
            if (statisticsGet.getSoftwareSource() != null) software_source = new InnerElementString(statisticsGet.getSoftwareSource());
            if (statisticsGet.getDistributionChannel() != null) distribution_channel = new InnerElementString(statisticsGet.getDistributionChannel());
            if (statisticsGet.getDevice() != null) device = new InnerElementString(statisticsGet.getDevice());
            if (statisticsGet.getOs() != null) os = new InnerElementString(statisticsGet.getOs());
            if (statisticsGet.getOsVersion() != null) os_version = new InnerElementString(statisticsGet.getOsVersion());
            if (statisticsGet.getOsArch() != null) os_arch = new InnerElementString(statisticsGet.getOsArch());
            if (statisticsGet.getClientArch() != null) client_arch = new InnerElementString(statisticsGet.getClientArch());
            if (statisticsGet.getScreenResolution() != null)
                screen_resolution = new InnerElementString(statisticsGet.getScreenResolution());
            if (statisticsGet.getCpuName() != null) cpu_name = new InnerElementString(statisticsGet.getCpuName());
            if (statisticsGet.getCpuCores() != null) cpu_cores = new InnerElementString(statisticsGet.getCpuCores());
            if (statisticsGet.getCpuSpeed() != null) cpu_speed = new InnerElementString(statisticsGet.getCpuSpeed());
            if (statisticsGet.getRam() != null) ram = new InnerElementString(statisticsGet.getRam());
            if (statisticsGet.getFreeDiskspace() != null)
                free_diskspace = new InnerElementString(statisticsGet.getFreeDiskspace());
            if (statisticsGet.getStartupCounter() != null)
                startup_counter = new InnerElementString(statisticsGet.getStartupCounter());
            if (statisticsGet.getShutdownCounter() != null)
                shutdown_counter = new InnerElementString(statisticsGet.getShutdownCounter());
            if (statisticsGet.getInstallDate() != null)
                install_date = new InnerElementString(statisticsGet.getInstallDate());
            if (statisticsGet.getLastUpdate() != null) last_update = new InnerElementString(statisticsGet.getLastUpdate());
            if (statisticsGet.getScreenPoints() != null)
                screen_points = new InnerElementString(statisticsGet.getScreenPoints());
            if (statisticsGet.getScreenDpi() != null) screen_dpi = new InnerElementString(statisticsGet.getScreenDpi());
            if (statisticsGet.getAffiliateId() != null)
                affiliate_id = new InnerElementString(statisticsGet.getAffiliateId());
        }
    }

    /**
     * Unwraps each field through get, so unset fields become null. Affiliate id goes first, and
     * the rest follow in field declaration order, with screen points and DPI last. Every argument
     * is a String, so if two arguments were swapped the compiler would not catch it, and the
     * values would be silently exchanged.
     */
    public XTCIClientData.Statistics asStatistics() {
        String software_source = get(this.software_source);
        String distribution_channel = get(this.distribution_channel);
        String cdevice = get(this.device);
        String cos = get(this.os);
        String os_version = get(this.os_version);
        String os_arch = get(this.os_arch);
        String client_arch = get(this.client_arch);
        String screen_resolution = get(this.screen_resolution);
        String cpu_name = get(this.cpu_name);
        String cpu_cores = get(this.cpu_cores);
        String cpu_speed = get(this.cpu_speed);
        String cram = get(this.ram);
        String free_diskspace = get(this.free_diskspace);
        String startup_counter = get(this.startup_counter);
        String shutdown_counter = get(this.shutdown_counter);
        String install_date = get(this.install_date);
        String last_update = get(this.last_update);
        String screen_points = get(this.screen_points);
        String csreen_dpi = get(this.screen_dpi);
        String affiliate_id = get(this.affiliate_id);

        return new XTCIClientData.Statistics(affiliate_id, software_source, distribution_channel, cdevice, cos, os_version, os_arch, client_arch, screen_resolution,
                cpu_name, cpu_cores, cpu_speed, cram, free_diskspace, startup_counter, shutdown_counter, install_date, last_update, screen_points,
                csreen_dpi);

    }

    /**
     * Null-safe unwrap shared by asStatistics: a missing element gives null instead of a
     * NullPointerException.
     */
    private static String get(InnerElementString str) {
        if (str == null) {
            return null;
        }
        return str.getValue();
    }

    public void setSoftwareSource(String val) {
        if (val == null) {
            software_source = null;
        } else {
            software_source = new InnerElementString(val);
        }
    }

    public void setDistributionChannel(String val) {
        if (val == null) {
            distribution_channel = null;
        } else {
            distribution_channel = new InnerElementString(val);
        }
    }

    public void setDevice(String val) {
        if (val == null) {
            device = null;
        } else {
            device = new InnerElementString(val);
        }
    }

    public void setOS(String val) {
        if (val == null) {
            os = null;
        } else {
            os = new InnerElementString(val);
        }
    }

    public void setOSVersion(String val) {
        if (val == null) {
            os_version = null;
        } else {
            os_version = new InnerElementString(val);
        }
    }

    public void setOSArch(String val) {
        if (val == null) {
            os_arch = null;
        } else {
            os_arch = new InnerElementString(val);
        }
    }

    public void setClientArch(String val) {
        if (val == null) {
            client_arch = null;
        } else {
            client_arch = new InnerElementString(val.toLowerCase(Locale.US));
        }
    }

    /**
     * Puts the larger dimension first, so orientation does not matter: (768, 1024) and (1024, 768)
     * both give "1024x768". Equal sides give, for example, "800x800".
     */
    public void setScreenResolution(int width, int height) {
        int w = width > height ? width : height;
        int h = width > height ? height : width;
        String val = w + "x" + h;
        if (val == null) {
            screen_resolution = null;
        } else {
            screen_resolution = new InnerElementString(val);
        }
    }

    public void setCPUName(String val) {
        if (val == null) {
            cpu_name = null;
        } else {
            cpu_name = new InnerElementString(val);
        }
    }

    /**
     * Stored as the plain decimal text of the int; 8 becomes "8".
     */
    public void setCPUCores(int cores) {
        String val = Integer.toString(cores);
        if (val == null) {
            cpu_cores = null;
        } else {
            cpu_cores = new InnerElementString(val);
        }
    }

    public void setCPUSpeed(int speed) {
        String val = Integer.toString(speed);
        if (val == null) {
            cpu_speed = null;
        } else {
            cpu_speed = new InnerElementString(val);
        }
    }

    /**
     * Takes bytes and converts to whole mebibytes by integer division, truncating any remainder.
     * For example, 8589934592 gives 8192 and "8192MB", 1500000 gives "1MB", and anything under
     * 1048576 gives "0MB".
     */
    public void setRAM(long ram) {
        String val = (ram / 1024 / 1024) + "MB";
        if (val == null) {
            this.ram = null;
        } else {
            this.ram = new InnerElementString(val);
        }
    }

    /**
     * Divides by 1000 three times, so the figure is in decimal gigabytes with no unit appended.
     * The ".##" pattern keeps at most two fraction digits and needs no integer digit: 123456789012
     * gives "123.46" and 500000000 gives ".5". Because DecimalFormat uses the default locale's
     * symbols, the separator is a comma under a German locale.
     */
    public void setFreeDiskSpace(long free) {
        DecimalFormat df = new DecimalFormat(".##");
        String val = df.format(free / 1000.0 / 1000.0 / 1000.0);
        if (val == null) {
            free_diskspace = null;
        } else {
            free_diskspace = new InnerElementString(val);
        }
    }

    /**
     * Concatenation with an empty string gives the decimal text of the counter, for example 3
     * gives "3".
     */
    public void setStartupCounter(int val0) {
        String val = "" + val0;
        if (val == null) {
            startup_counter = null;
        } else {
            startup_counter = new InnerElementString(val);
        }
    }

    public void setShutdownCounter(int val0) {
        String val = "" + val0;
        if (val == null) {
            shutdown_counter = null;
        } else {
            shutdown_counter = new InnerElementString(val);
        }
    }

    /**
     * A null date clears the element. A new SimpleDateFormat is built on each call, so no
     * formatter instance is shared between calls or threads.
     */
    public void setInstallDate(Date installed) {
        if (installed == null) {
            install_date = null;
        } else {
            SimpleDateFormat df = new SimpleDateFormat(DF);
            String val = df.format(installed);
            install_date = new InnerElementString(val);
        }
    }

    /**
     * Same DF format and default time zone as setInstallDate; null clears the element.
     */
    public void setLastUpdate(Date updated) {
        if (updated == null) {
            last_update = null;
        } else {
            SimpleDateFormat df = new SimpleDateFormat(DF);
            String val = df.format(updated);
            last_update = new InnerElementString(val);
        }
    }

    /**
     * Same ordering as setScreenResolution, with the larger value first, so (390, 844) gives
     * "844x390".
     */
    public void setScreenPoints(int width, int height) {
        int w = width > height ? width : height;
        int h = width > height ? height : width;
        String val = w + "x" + h;
        if (val == null) {
            screen_points = null;
        } else {
            screen_points = new InnerElementString(val);
        }
    }

    /**
     * intValue truncates toward zero rather than rounding, so 96.7 gives "96dpi". Null clears the
     * element.
     */
    public void setScreenDPI(Double screen_dpi) {
        if (screen_dpi == null) {
            this.screen_dpi = null;
        } else {
            String val = "" + screen_dpi.intValue() + "dpi";
            this.screen_dpi = new InnerElementString(val);
        }
    }

    public void setAffiliateId(String affiliate_id) {
        if (affiliate_id == null) {
            this.affiliate_id = null;
        } else {
            this.affiliate_id = new InnerElementString(affiliate_id);
        }
    }

    /**
     * All twenty fields must match, with null equal only to null and each wrapped value compared
     * by its own equals. Because getClass is compared, an instance of a subclass is never equal to
     * an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionStatistics that = (SessionStatistics) o;

        if (affiliate_id != null ? !affiliate_id.equals(that.affiliate_id) : that.affiliate_id != null) return false;
        if (client_arch != null ? !client_arch.equals(that.client_arch) : that.client_arch != null) return false;
        if (cpu_cores != null ? !cpu_cores.equals(that.cpu_cores) : that.cpu_cores != null) return false;
        if (cpu_name != null ? !cpu_name.equals(that.cpu_name) : that.cpu_name != null) return false;
        if (cpu_speed != null ? !cpu_speed.equals(that.cpu_speed) : that.cpu_speed != null) return false;
        if (device != null ? !device.equals(that.device) : that.device != null) return false;
        if (distribution_channel != null ? !distribution_channel.equals(that.distribution_channel) : that.distribution_channel != null)
            return false;
        if (free_diskspace != null ? !free_diskspace.equals(that.free_diskspace) : that.free_diskspace != null)
            return false;
        if (install_date != null ? !install_date.equals(that.install_date) : that.install_date != null) return false;
        if (last_update != null ? !last_update.equals(that.last_update) : that.last_update != null) return false;
        if (os != null ? !os.equals(that.os) : that.os != null) return false;
        if (os_arch != null ? !os_arch.equals(that.os_arch) : that.os_arch != null) return false;
        if (os_version != null ? !os_version.equals(that.os_version) : that.os_version != null) return false;
        if (ram != null ? !ram.equals(that.ram) : that.ram != null) return false;
        if (screen_dpi != null ? !screen_dpi.equals(that.screen_dpi) : that.screen_dpi != null) return false;
        if (screen_points != null ? !screen_points.equals(that.screen_points) : that.screen_points != null)
            return false;
        if (screen_resolution != null ? !screen_resolution.equals(that.screen_resolution) : that.screen_resolution != null)
            return false;
        if (shutdown_counter != null ? !shutdown_counter.equals(that.shutdown_counter) : that.shutdown_counter != null)
            return false;
        if (software_source != null ? !software_source.equals(that.software_source) : that.software_source != null)
            return false;
        if (startup_counter != null ? !startup_counter.equals(that.startup_counter) : that.startup_counter != null)
            return false;

        return true;
    }

    /**
     * Folds all twenty fields in declaration order, multiplying by 31 between steps and counting
     * null as 0. It covers the same fields as equals, so equal objects hash alike. With only
     * software_source set, the result is that wrapper's hash multiplied by 31 nineteen times, with
     * int overflow wrapping silently.
     */
    @Override
    public int hashCode() {
        int result = software_source != null ? software_source.hashCode() : 0;
        result = 31 * result + (distribution_channel != null ? distribution_channel.hashCode() : 0);
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (os != null ? os.hashCode() : 0);
        result = 31 * result + (os_version != null ? os_version.hashCode() : 0);
        result = 31 * result + (os_arch != null ? os_arch.hashCode() : 0);
        result = 31 * result + (client_arch != null ? client_arch.hashCode() : 0);
        result = 31 * result + (screen_resolution != null ? screen_resolution.hashCode() : 0);
        result = 31 * result + (cpu_name != null ? cpu_name.hashCode() : 0);
        result = 31 * result + (cpu_cores != null ? cpu_cores.hashCode() : 0);
        result = 31 * result + (cpu_speed != null ? cpu_speed.hashCode() : 0);
        result = 31 * result + (ram != null ? ram.hashCode() : 0);
        result = 31 * result + (free_diskspace != null ? free_diskspace.hashCode() : 0);
        result = 31 * result + (startup_counter != null ? startup_counter.hashCode() : 0);
        result = 31 * result + (shutdown_counter != null ? shutdown_counter.hashCode() : 0);
        result = 31 * result + (install_date != null ? install_date.hashCode() : 0);
        result = 31 * result + (last_update != null ? last_update.hashCode() : 0);
        result = 31 * result + (screen_points != null ? screen_points.hashCode() : 0);
        result = 31 * result + (screen_dpi != null ? screen_dpi.hashCode() : 0);
        result = 31 * result + (affiliate_id != null ? affiliate_id.hashCode() : 0);
        return result;
    }
}
