package LorbeVel;

import java.util.HashMap;

/**
 * Maps a region or storage-class name to the host prefix of its public object storage endpoint,
 * builds path-style object URLs, and signs requests.
 */
public class BucketEndpoints
{
    /**
     * Keys are exact, case-sensitive region names and values are host prefixes without the shared
     * domain suffix. The map is filled once in the static block and is never written afterwards.
     */
    private static final HashMap endpointsByRegion = new HashMap();

    static {
        // Each region is listed once on its own and once with each of the suffixes -standard,
        // -cold, -flex, -smart and -vault, all mapping to the same host. A new region needs all
        // six keys, or callers that pass a storage-class form get no endpoint.
        endpointsByRegion.put("us", "s3.us");
        endpointsByRegion.put("us-standard", "s3.us");
        endpointsByRegion.put("us-cold", "s3.us");
        endpointsByRegion.put("us-flex", "s3.us");
        endpointsByRegion.put("us-smart", "s3.us");
        endpointsByRegion.put("us-vault", "s3.us");
        endpointsByRegion.put("us-geo", "s3.us");
        endpointsByRegion.put("us-geo-cold", "s3.us");
        endpointsByRegion.put("us-geo-flex", "s3.us");
        endpointsByRegion.put("us-geo-smart", "s3.us");
        endpointsByRegion.put("us-geo-vault", "s3.us");
        endpointsByRegion.put("us-geo-standard", "s3.us");

        // Both the long city form, as in us-dallas, and the short code form, as in dal-us-geo,
        // lead to one host, so either spelling resolves the same.
        endpointsByRegion.put("us-dallas", "s3.dal.us");
        endpointsByRegion.put("us-dallas-cold", "s3.dal.us");
        endpointsByRegion.put("us-dallas-flex", "s3.dal.us");
        endpointsByRegion.put("us-dallas-smart", "s3.dal.us");
        endpointsByRegion.put("us-dallas-vault", "s3.dal.us");
        endpointsByRegion.put("us-dallas-standard", "s3.dal.us");
        endpointsByRegion.put("dal-us-geo", "s3.dal.us");
        endpointsByRegion.put("dal-us-geo-cold", "s3.dal.us");
        endpointsByRegion.put("dal-us-geo-flex", "s3.dal.us");
        endpointsByRegion.put("dal-us-geo-smart", "s3.dal.us");
        endpointsByRegion.put("dal-us-geo-vault", "s3.dal.us");
        endpointsByRegion.put("dal-us-geo-standard", "s3.dal.us");

        endpointsByRegion.put("us-sanjose", "s3.sjc.us");
        endpointsByRegion.put("us-sanjose-cold", "s3.sjc.us");
        endpointsByRegion.put("us-sanjose-flex", "s3.sjc.us");
        endpointsByRegion.put("us-sanjose-smart", "s3.sjc.us");
        endpointsByRegion.put("us-sanjose-vault", "s3.sjc.us");
        endpointsByRegion.put("us-sanjose-standard", "s3.sjc.us");
        endpointsByRegion.put("sjc-us-geo", "s3.sjc.us");
        endpointsByRegion.put("sjc-us-geo-cold", "s3.sjc.us");
        endpointsByRegion.put("sjc-us-geo-flex", "s3.sjc.us");
        endpointsByRegion.put("sjc-us-geo-smart", "s3.sjc.us");
        endpointsByRegion.put("sjc-us-geo-vault", "s3.sjc.us");
        endpointsByRegion.put("sjc-us-geo-standard", "s3.sjc.us");

        endpointsByRegion.put("us-washington", "s3.wdc.us");
        endpointsByRegion.put("us-washington-cold", "s3.wdc.us");
        endpointsByRegion.put("us-washington-flex", "s3.wdc.us");
        endpointsByRegion.put("us-washington-smart", "s3.wdc.us");
        endpointsByRegion.put("us-washington-vault", "s3.wdc.us");
        endpointsByRegion.put("us-washington-standard", "s3.wdc.us");
        endpointsByRegion.put("wdc-us-geo", "s3.wdc.us");
        endpointsByRegion.put("wdc-us-geo-cold", "s3.wdc.us");
        endpointsByRegion.put("wdc-us-geo-flex", "s3.wdc.us");
        endpointsByRegion.put("wdc-us-geo-smart", "s3.wdc.us");
        endpointsByRegion.put("wdc-us-geo-vault", "s3.wdc.us");
        endpointsByRegion.put("wdc-us-geo-standard", "s3.wdc.us");

        endpointsByRegion.put("us-south", "s3.us-south");
        endpointsByRegion.put("us-south-cold", "s3.us-south");
        endpointsByRegion.put("us-south-flex", "s3.us-south");
        endpointsByRegion.put("us-south-smart", "s3.us-south");
        endpointsByRegion.put("us-south-vault", "s3.us-south");
        endpointsByRegion.put("us-south-standard", "s3.us-south");

        endpointsByRegion.put("us-east", "s3.us-east");
        endpointsByRegion.put("us-east-standard", "s3.us-east");
        endpointsByRegion.put("us-east-cold", "s3.us-east");
        endpointsByRegion.put("us-east-flex", "s3.us-east");
        endpointsByRegion.put("us-east-smart", "s3.us-east");
        endpointsByRegion.put("us-east-vault", "s3.us-east");

        endpointsByRegion.put("eu", "s3.eu");
        endpointsByRegion.put("eu-cold", "s3.eu");
        endpointsByRegion.put("eu-flex", "s3.eu");
        endpointsByRegion.put("eu-smart", "s3.eu");
        endpointsByRegion.put("eu-vault", "s3.eu");
        endpointsByRegion.put("eu-standard", "s3.eu");
        endpointsByRegion.put("eu-geo", "s3.eu");
        endpointsByRegion.put("eu-geo-cold", "s3.eu");
        endpointsByRegion.put("eu-geo-flex", "s3.eu");
        endpointsByRegion.put("eu-geo-smart", "s3.eu");
        endpointsByRegion.put("eu-geo-vault", "s3.eu");
        endpointsByRegion.put("eu-geo-standard", "s3.eu");

        endpointsByRegion.put("eu-amsterdam", "s3.ams.eu");
        endpointsByRegion.put("eu-amsterdam-cold", "s3.ams.eu");
        endpointsByRegion.put("eu-amsterdam-flex", "s3.ams.eu");
        endpointsByRegion.put("eu-amsterdam-smart", "s3.ams.eu");
        endpointsByRegion.put("eu-amsterdam-vault", "s3.ams.eu");
        endpointsByRegion.put("eu-amsterdam-standard", "s3.ams.eu");
        endpointsByRegion.put("ams-eu-geo", "s3.ams.eu");
        endpointsByRegion.put("ams-eu-geo-cold", "s3.ams.eu");
        endpointsByRegion.put("ams-eu-geo-flex", "s3.ams.eu");
        endpointsByRegion.put("ams-eu-geo-smart", "s3.ams.eu");
        endpointsByRegion.put("ams-eu-geo-vault", "s3.ams.eu");
        endpointsByRegion.put("ams-eu-geo-standard", "s3.ams.eu");

        endpointsByRegion.put("eu-frankfurt", "s3.fra.eu");
        endpointsByRegion.put("eu-frankfurt-cold", "s3.fra.eu");
        endpointsByRegion.put("eu-frankfurt-flex", "s3.fra.eu");
        endpointsByRegion.put("eu-frankfurt-smart", "s3.fra.eu");
        endpointsByRegion.put("eu-frankfurt-vault", "s3.fra.eu");
        endpointsByRegion.put("eu-frankfurt-standard", "s3.fra.eu");
        endpointsByRegion.put("fra-eu-geo", "s3.fra.eu");
        endpointsByRegion.put("fra-eu-geo-cold", "s3.fra.eu");
        endpointsByRegion.put("fra-eu-geo-flex", "s3.fra.eu");
        endpointsByRegion.put("fra-eu-geo-smart", "s3.fra.eu");
        endpointsByRegion.put("fra-eu-geo-vault", "s3.fra.eu");
        endpointsByRegion.put("fra-eu-geo-standard", "s3.fra.eu");

        endpointsByRegion.put("eu-milan", "s3.mil.eu");
        endpointsByRegion.put("eu-milan-cold", "s3.mil.eu");
        endpointsByRegion.put("eu-milan-flex", "s3.mil.eu");
        endpointsByRegion.put("eu-milan-smart", "s3.mil.eu");
        endpointsByRegion.put("eu-milan-vault", "s3.mil.eu");
        endpointsByRegion.put("eu-milan-standard", "s3.mil.eu");
        endpointsByRegion.put("mil-eu-geo", "s3.mil.eu");
        endpointsByRegion.put("mil-eu-geo-cold", "s3.mil.eu");
        endpointsByRegion.put("mil-eu-geo-flex", "s3.mil.eu");
        endpointsByRegion.put("mil-eu-geo-smart", "s3.mil.eu");
        endpointsByRegion.put("mil-eu-geo-vault", "s3.mil.eu");
        endpointsByRegion.put("mil-eu-geo-standard", "s3.mil.eu");

        endpointsByRegion.put("eu-es", "s3.eu-es");
        endpointsByRegion.put("eu-es-cold", "s3.eu-es");
        endpointsByRegion.put("eu-es-flex", "s3.eu-es");
        endpointsByRegion.put("eu-es-smart", "s3.eu-es");
        endpointsByRegion.put("eu-es-vault", "s3.eu-es");
        endpointsByRegion.put("eu-es-standard", "s3.eu-es");

        endpointsByRegion.put("eu-gb", "s3.eu-gb");
        endpointsByRegion.put("eu-gb-cold", "s3.eu-gb");
        endpointsByRegion.put("eu-gb-flex", "s3.eu-gb");
        endpointsByRegion.put("eu-gb-smart", "s3.eu-gb");
        endpointsByRegion.put("eu-gb-vault", "s3.eu-gb");
        endpointsByRegion.put("eu-gb-standard", "s3.eu-gb");

        // eu-germany and eu-de are two spellings of one region and share the s3.eu-de host.
        endpointsByRegion.put("eu-germany", "s3.eu-de");
        endpointsByRegion.put("eu-germany-cold", "s3.eu-de");
        endpointsByRegion.put("eu-germany-flex", "s3.eu-de");
        endpointsByRegion.put("eu-germany-smart", "s3.eu-de");
        endpointsByRegion.put("eu-germany-vault", "s3.eu-de");
        endpointsByRegion.put("eu-germany-standard", "s3.eu-de");
        endpointsByRegion.put("eu-de", "s3.eu-de");
        endpointsByRegion.put("eu-de-cold", "s3.eu-de");
        endpointsByRegion.put("eu-de-flex", "s3.eu-de");
        endpointsByRegion.put("eu-de-smart", "s3.eu-de");
        endpointsByRegion.put("eu-de-vault", "s3.eu-de");
        endpointsByRegion.put("eu-de-standard", "s3.eu-de");

        endpointsByRegion.put("ap", "s3.ap");
        endpointsByRegion.put("ap-cold", "s3.ap");
        endpointsByRegion.put("ap-flex", "s3.ap");
        endpointsByRegion.put("ap-smart", "s3.ap");
        endpointsByRegion.put("ap-vault", "s3.ap");
        endpointsByRegion.put("ap-standard", "s3.ap");
        endpointsByRegion.put("ap-geo", "s3.ap");
        endpointsByRegion.put("ap-geo-cold", "s3.ap");
        endpointsByRegion.put("ap-geo-flex", "s3.ap");
        endpointsByRegion.put("ap-geo-smart", "s3.ap");
        endpointsByRegion.put("ap-geo-vault", "s3.ap");
        endpointsByRegion.put("ap-geo-standard", "s3.ap");

        endpointsByRegion.put("ap-tokyo", "s3.tok.ap");
        endpointsByRegion.put("ap-tokyo-cold", "s3.tok.ap");
        endpointsByRegion.put("ap-tokyo-flex", "s3.tok.ap");
        endpointsByRegion.put("ap-tokyo-smart", "s3.tok.ap");
        endpointsByRegion.put("ap-tokyo-vault", "s3.tok.ap");
        endpointsByRegion.put("ap-tokyo-standard", "s3.tok.ap");
        endpointsByRegion.put("tok-ap-geo", "s3.tok.ap");
        endpointsByRegion.put("tok-ap-geo-cold", "s3.tok.ap");
        endpointsByRegion.put("tok-ap-geo-flex", "s3.tok.ap");
        endpointsByRegion.put("tok-ap-geo-smart", "s3.tok.ap");
        endpointsByRegion.put("tok-ap-geo-vault", "s3.tok.ap");
        endpointsByRegion.put("tok-ap-geo-standard", "s3.tok.ap");

        endpointsByRegion.put("ap-seoul", "s3.seo.ap");
        endpointsByRegion.put("ap-seoul-cold", "s3.seo.ap");
        endpointsByRegion.put("ap-seoul-flex", "s3.seo.ap");
        endpointsByRegion.put("ap-seoul-smart", "s3.seo.ap");
        endpointsByRegion.put("ap-seoul-vault", "s3.seo.ap");
        endpointsByRegion.put("ap-seoul-standard", "s3.seo.ap");
        endpointsByRegion.put("seo-ap-geo", "s3.seo.ap");
        endpointsByRegion.put("seo-ap-geo-cold", "s3.seo.ap");
        endpointsByRegion.put("seo-ap-geo-flex", "s3.seo.ap");
        endpointsByRegion.put("seo-ap-geo-smart", "s3.seo.ap");
        endpointsByRegion.put("seo-ap-geo-vault", "s3.seo.ap");
        endpointsByRegion.put("seo-ap-geo-standard", "s3.seo.ap");

        endpointsByRegion.put("ap-hongkong", "s3.hkg.ap");
        endpointsByRegion.put("ap-hongkong-cold", "s3.hkg.ap");
        endpointsByRegion.put("ap-hongkong-flex", "s3.hkg.ap");
        endpointsByRegion.put("ap-hongkong-smart", "s3.hkg.ap");
        endpointsByRegion.put("ap-hongkong-vault", "s3.hkg.ap");
        endpointsByRegion.put("ap-hongkong-standard", "s3.hkg.ap");
        endpointsByRegion.put("hkg-ap-geo", "s3.hkg.ap");
        endpointsByRegion.put("hkg-ap-geo-cold", "s3.hkg.ap");
        endpointsByRegion.put("hkg-ap-geo-flex", "s3.hkg.ap");
        endpointsByRegion.put("hkg-ap-geo-smart", "s3.hkg.ap");
        endpointsByRegion.put("hkg-ap-geo-vault", "s3.hkg.ap");
        endpointsByRegion.put("hkg-ap-geo-standard", "s3.hkg.ap");

        // ap-japan resolves to the same host as jp-tok, while jp-osa has a host of its own, so the
        // two jp regions are not interchangeable.
        endpointsByRegion.put("ap-japan", "s3.jp-tok");
        endpointsByRegion.put("ap-japan-cold", "s3.jp-tok");
        endpointsByRegion.put("ap-japan-flex", "s3.jp-tok");
        endpointsByRegion.put("ap-japan-smart", "s3.jp-tok");
        endpointsByRegion.put("ap-japan-vault", "s3.jp-tok");
        endpointsByRegion.put("ap-japan-standard", "s3.jp-tok");
        endpointsByRegion.put("jp-osa", "s3.jp-osa");
        endpointsByRegion.put("jp-osa-cold", "s3.jp-osa");
        endpointsByRegion.put("jp-osa-flex", "s3.jp-osa");
        endpointsByRegion.put("jp-osa-smart", "s3.jp-osa");
        endpointsByRegion.put("jp-osa-vault", "s3.jp-osa");
        endpointsByRegion.put("jp-osa-standard", "s3.jp-osa");
        endpointsByRegion.put("jp-tok", "s3.jp-tok");
        endpointsByRegion.put("jp-tok-cold", "s3.jp-tok");
        endpointsByRegion.put("jp-tok-flex", "s3.jp-tok");
        endpointsByRegion.put("jp-tok-smart", "s3.jp-tok");
        endpointsByRegion.put("jp-tok-vault", "s3.jp-tok");
        endpointsByRegion.put("jp-tok-standard", "s3.jp-tok");

        endpointsByRegion.put("ap-sydney", "s3.au-syd");
        endpointsByRegion.put("ap-sydney-cold", "s3.au-syd");
        endpointsByRegion.put("ap-sydney-flex", "s3.au-syd");
        endpointsByRegion.put("ap-sydney-smart", "s3.au-syd");
        endpointsByRegion.put("ap-sydney-vault", "s3.au-syd");
        endpointsByRegion.put("ap-sydney-standard", "s3.au-syd");
        endpointsByRegion.put("au-syd", "s3.au-syd");
        endpointsByRegion.put("au-syd-cold", "s3.au-syd");
        endpointsByRegion.put("au-syd-flex", "s3.au-syd");
        endpointsByRegion.put("au-syd-smart", "s3.au-syd");
        endpointsByRegion.put("au-syd-vault", "s3.au-syd");
        endpointsByRegion.put("au-syd-standard", "s3.au-syd");

        // Keys made of a site code and a number, like ams03, are separate from the city-named
        // regions and have hosts of their own. For example ams03 does not share a host with
        // eu-amsterdam.
        endpointsByRegion.put("ams03", "s3.ams03");
        endpointsByRegion.put("ams03-cold", "s3.ams03");
        endpointsByRegion.put("ams03-flex", "s3.ams03");
        endpointsByRegion.put("ams03-smart", "s3.ams03");
        endpointsByRegion.put("ams03-vault", "s3.ams03");
        endpointsByRegion.put("ams03-standard", "s3.ams03");

        endpointsByRegion.put("che01", "s3.che01");
        endpointsByRegion.put("che01-cold", "s3.che01");
        endpointsByRegion.put("che01-flex", "s3.che01");
        endpointsByRegion.put("che01-smart", "s3.che01");
        endpointsByRegion.put("che01-vault", "s3.che01");
        endpointsByRegion.put("che01-standard", "s3.che01");

        endpointsByRegion.put("in-che", "s3.in-che");
        endpointsByRegion.put("in-che-cold", "s3.in-che");
        endpointsByRegion.put("in-che-flex", "s3.in-che");
        endpointsByRegion.put("in-che-smart", "s3.in-che");
        endpointsByRegion.put("in-che-vault", "s3.in-che");
        endpointsByRegion.put("in-che-standard", "s3.in-che");

        endpointsByRegion.put("hkg02", "s3.hkg02");
        endpointsByRegion.put("hkg02-cold", "s3.hkg02");
        endpointsByRegion.put("hkg02-flex", "s3.hkg02");
        endpointsByRegion.put("hkg02-smart", "s3.hkg02");
        endpointsByRegion.put("hkg02-vault", "s3.hkg02");
        endpointsByRegion.put("hkg02-standard", "s3.hkg02");

        endpointsByRegion.put("mel01", "s3.mel01");
        endpointsByRegion.put("mel01-cold", "s3.mel01");
        endpointsByRegion.put("mel01-flex", "s3.mel01");
        endpointsByRegion.put("mel01-smart", "s3.mel01");
        endpointsByRegion.put("mel01-vault", "s3.mel01");
        endpointsByRegion.put("mel01-standard", "s3.mel01");

        endpointsByRegion.put("osl01", "s3.osl01");
        endpointsByRegion.put("osl01-cold", "s3.osl01");
        endpointsByRegion.put("osl01-flex", "s3.osl01");
        endpointsByRegion.put("osl01-smart", "s3.osl01");
        endpointsByRegion.put("osl01-vault", "s3.osl01");
        endpointsByRegion.put("osl01-standard", "s3.osl01");

        endpointsByRegion.put("sao01", "s3.sao01");
        endpointsByRegion.put("sao01-cold", "s3.sao01");
        endpointsByRegion.put("sao01-flex", "s3.sao01");
        endpointsByRegion.put("sao01-smart", "s3.sao01");
        endpointsByRegion.put("sao01-vault", "s3.sao01");
        endpointsByRegion.put("sao01-standard", "s3.sao01");

        endpointsByRegion.put("tor01", "s3.tor01");
        endpointsByRegion.put("tor01-cold", "s3.tor01");
        endpointsByRegion.put("tor01-flex", "s3.tor01");
        endpointsByRegion.put("tor01-smart", "s3.tor01");
        endpointsByRegion.put("tor01-vault", "s3.tor01");
        endpointsByRegion.put("tor01-standard", "s3.tor01");

        endpointsByRegion.put("seo01", "s3.seo01");
        endpointsByRegion.put("seo01-cold", "s3.seo01");
        endpointsByRegion.put("seo01-flex", "s3.seo01");
        endpointsByRegion.put("seo01-smart", "s3.seo01");
        endpointsByRegion.put("seo01-vault", "s3.seo01");
        endpointsByRegion.put("seo01-standard", "s3.seo01");

        endpointsByRegion.put("sng01", "s3.sng01");
        endpointsByRegion.put("sng01-cold", "s3.sng01");
        endpointsByRegion.put("sng01-flex", "s3.sng01");
        endpointsByRegion.put("sng01-smart", "s3.sng01");
        endpointsByRegion.put("sng01-vault", "s3.sng01");
        endpointsByRegion.put("sng01-standard", "s3.sng01");

        endpointsByRegion.put("mon01", "s3.mon01");
        endpointsByRegion.put("mon01-cold", "s3.mon01");
        endpointsByRegion.put("mon01-flex", "s3.mon01");
        endpointsByRegion.put("mon01-smart", "s3.mon01");
        endpointsByRegion.put("mon01-vault", "s3.mon01");
        endpointsByRegion.put("mon01-standard", "s3.mon01");

        endpointsByRegion.put("mex01", "s3.mex01");
        endpointsByRegion.put("mex01-cold", "s3.mex01");
        endpointsByRegion.put("mex01-flex", "s3.mex01");
        endpointsByRegion.put("mex01-smart", "s3.mex01");
        endpointsByRegion.put("mex01-vault", "s3.mex01");
        endpointsByRegion.put("mex01-standard", "s3.mex01");

        endpointsByRegion.put("mil01", "s3.mil01");
        endpointsByRegion.put("mil01-cold", "s3.mil01");
        endpointsByRegion.put("mil01-flex", "s3.mil01");
        endpointsByRegion.put("mil01-smart", "s3.mil01");
        endpointsByRegion.put("mil01-vault", "s3.mil01");
        endpointsByRegion.put("mil01-standard", "s3.mil01");

        endpointsByRegion.put("par01", "s3.par01");
        endpointsByRegion.put("par01-cold", "s3.par01");
        endpointsByRegion.put("par01-flex", "s3.par01");
        endpointsByRegion.put("par01-smart", "s3.par01");
        endpointsByRegion.put("par01-vault", "s3.par01");
        endpointsByRegion.put("par01-standard", "s3.par01");

        endpointsByRegion.put("sjc04", "s3.sjc04");
        endpointsByRegion.put("sjc04-cold", "s3.sjc04");
        endpointsByRegion.put("sjc04-flex", "s3.sjc04");
        endpointsByRegion.put("sjc04-smart", "s3.sjc04");
        endpointsByRegion.put("sjc04-vault", "s3.sjc04");
        endpointsByRegion.put("sjc04-standard", "s3.sjc04");

        endpointsByRegion.put("ca-tor", "s3.ca-tor");
        endpointsByRegion.put("ca-tor-cold", "s3.ca-tor");
        endpointsByRegion.put("ca-tor-flex", "s3.ca-tor");
        endpointsByRegion.put("ca-tor-smart", "s3.ca-tor");
        endpointsByRegion.put("ca-tor-vault", "s3.ca-tor");
        endpointsByRegion.put("ca-tor-standard", "s3.ca-tor");

        endpointsByRegion.put("ca-mon", "s3.ca-mon");
        endpointsByRegion.put("ca-mon-cold", "s3.ca-mon");
        endpointsByRegion.put("ca-mon-flex", "s3.ca-mon");
        endpointsByRegion.put("ca-mon-smart", "s3.ca-mon");
        endpointsByRegion.put("ca-mon-vault", "s3.ca-mon");
        endpointsByRegion.put("ca-mon-standard", "s3.ca-mon");

        endpointsByRegion.put("br-sao", "s3.br-sao");
        endpointsByRegion.put("br-sao-cold", "s3.br-sao");
        endpointsByRegion.put("br-sao-flex", "s3.br-sao");
        endpointsByRegion.put("br-sao-smart", "s3.br-sao");
        endpointsByRegion.put("br-sao-vault", "s3.br-sao");
        endpointsByRegion.put("br-sao-standard", "s3.br-sao");
    }

    /**
     * Builds a path-style https URL: the host (a region name is mapped to its host), then the
     * bucket, then the object key's segments, and appends query (with its '?', or empty) unchanged.
     */
    public static String resolveUrl(String hostname, String bucketName, String objectKey, String query)
        throws ODataException
    {
        // A null or empty hostname is rejected before the dot test, because indexOf would throw on
        // null.
        if (StringUtils.isEmpty(hostname)) {
            throw ErrorFactory.create(
                "A region could not be resolved for this bucket.");
        }

        // A name without dots is a region and is mapped to its endpoint host
        if (hostname.indexOf('.') == -1) {
            // An unknown region name gives null here, so the builder receives a null host and no
            // error is raised at this point.
            String endpoint = lookupEndpoint(hostname);
            // An AWS region code (us-east-1) names Amazon's own s3.<region>.<domain> host
            if (endpoint == null && Signer.getRegionName(hostname).length() > 0)
                endpoint = "s3." + Signer.getRegionDisplayName(hostname);
            hostname = endpoint;
        }

        UrlBuilder urlBuilder = new UrlBuilder()
            .setAbsolute(true)
            .setScheme("https")
            .setHost(hostname);

        if (!StringUtils.isEmpty(bucketName)) {
            urlBuilder.addPathSegments(new String[]{bucketName});
        }

        urlBuilder.addPathSegments(new String[]{objectKey});

        return urlBuilder.build(true) + query;
    }

    /**
     * Returns the full endpoint host for an exact region key, or null when the region is not in
     * the map.
     */
    static String lookupEndpoint(String region)
    {
        String subdomain = (String) endpointsByRegion.get(region);
        if (subdomain != null) {
            // The suffix is added only on a hit, so a miss still returns null rather than a bare
            // domain.
            subdomain = subdomain + ".cloud-object-storage.appdomain.cloud";
        }
        return subdomain;
    }

    /**
     * Signs the request with AWS Signature V4 so that S3-compatible storage accepts it. The region
     * passed in has to be the one the endpoint expects, or the signature is rejected.
     */
    public static void signRequest(HttpRequest request, String method,
                                   String url, String accessKeyId,
                                   String secretAccessKey, String region)
        throws ODataException
    {
        // One instant is used both for the x-amz-date header and for the signature, because the
        // two have to match.
        DateTimeValue now = DateTimeValue.now();
        String amzDate = now.format("yyyyMMdd'T'HHmmssZ");
        // The header is set before signing so that it is part of what the signature covers.
        request.setHeader("x-amz-date", amzDate);
        // S3 takes no SigV4 request without the payload hash (here of the empty body)
        request.setHeader("x-amz-content-sha256", Signer.sha256HexOfString(""));
        String authHeader = AwsV4Signer.buildAuthorization(
            "s3", accessKeyId, secretAccessKey, now,
            region, method, url,
            "", request.getRequestHeaders());
        request.setAuthorization(authHeader);
    }
}
